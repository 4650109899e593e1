// Stand-in for Minecraft's EditBox: a single-line text field that holds what is typed into it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return this.value;
    }

    /** Sets the text, cut to the maximum length; the responder hears of a change. */
    public void setValue(String text) {
        String next = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        // The responder hears only of a change here. The game's field calls it on every setValue
        // its filter accepts, even with the same text.
        if (!next.equals(this.value)) {
            this.value = next;
            if (this.responder != null) {
                this.responder.accept(next);
            }
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.setValue(this.value.substring(0, maxLength));
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.isFocused() || !this.editable || !this.visible) {
            return false;
        }
        // Only Backspace is handled, and only on the last character. The game's field edits at its
        // cursor and also takes Delete, the arrows, Home, End, clipboard keys and typed
        // characters.
        if (keyCode == KEY_BACKSPACE) {
            if (!this.value.isEmpty()) {
                this.setValue(this.value.substring(0, this.value.length() - 1));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = this.visible && this.isMouseOver(mouseX, mouseY);
        this.setFocused(inside);
        return inside;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.bordered) {
            graphics.renderOutline(this.getX(), this.getY(), this.width, this.height, this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        int textX = this.bordered ? this.getX() + 4 : this.getX();
        int textY = this.bordered ? this.getY() + (this.height - 8) / 2 : this.getY();
        if (this.value.isEmpty() && this.hint != null && !this.isFocused()) {
            graphics.drawString(this.font, this.hint, textX, textY, 0x808080);
        } else {
            int room = this.bordered ? this.width - 8 : this.width;
            graphics.drawString(this.font, this.font.plainSubstrByWidth(this.value, room), textX, textY, this.textColor);
        }
    }
}
