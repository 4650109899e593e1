// Stand-in for Minecraft's Checkbox: a box with a label that toggles its selected state when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private static final int BOX_SIZE = 17;
    private static final int LABEL_GAP = 4;

    private final Font font;
    private final OnValueChange onValueChange;
    private boolean selected;

    Checkbox(int x, int y, int maxWidth, Component message, Font font, boolean selected, OnValueChange onValueChange) {
        super(x, y, Math.min(maxWidth, BOX_SIZE + LABEL_GAP + font.width(message)), BOX_SIZE, message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return this.selected;
    }

    /** Toggles the box and tells the listener. */
    public void onPress() {
        this.selected = !this.selected;
        this.onValueChange.onValueChange(this, this.selected);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws an outline and, when selected, an inner square, where the game draws its checkbox
        // sprites.
        graphics.renderOutline(this.getX(), this.getY(), BOX_SIZE, BOX_SIZE, this.active ? 0xFFFFFFFF : 0xFF808080);
        if (this.selected) {
            graphics.fill(this.getX() + 4, this.getY() + 4, this.getX() + BOX_SIZE - 4, this.getY() + BOX_SIZE - 4, 0xFFFFFFFF);
        }
        graphics.drawString(this.font, this.getMessage(), this.getX() + BOX_SIZE + LABEL_GAP, this.getY() + (BOX_SIZE - 8) / 2, 0xE0E0E0);
    }

    @FunctionalInterface
    public interface OnValueChange {
        OnValueChange NOP = (checkbox, selected) -> {
        };

        void onValueChange(Checkbox checkbox, boolean selected);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int maxWidth = Integer.MAX_VALUE;
        private boolean selected;
        private OnValueChange onValueChange = OnValueChange.NOP;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(this.x, this.y, this.maxWidth, this.message, this.font, this.selected, this.onValueChange);
        }
    }
}
