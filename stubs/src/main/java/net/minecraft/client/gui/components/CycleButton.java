// Stand-in for Minecraft's CycleButton: a button that steps through a list of values, showing "label: value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public T getValue() {
        return this.values.get(this.index);
    }

    /** Shows the value without telling the listener. */
    public void setValue(T value) {
        // A value that is not in the list is ignored here. The game's button still shows such a
        // value and keeps its old index.
        int found = this.values.indexOf(value);
        if (found >= 0) {
            this.index = found;
            this.updateMessage();
        }
    }

    /** Steps to the next value (wrapping round) and tells the listener. */
    public void onPress() {
        // Always steps forward, unlike the game's button, which steps back while Shift is held.
        // Example: index 2 of three values becomes (2 + 1) % 3 = 0.
        this.index = (this.index + 1) % this.values.size();
        this.updateMessage();
        this.onValueChange.onValueChange(this, this.getValue());
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.onPress();
    }

    private void updateMessage() {
        this.setMessage(Component.empty().append(this.name).append(": ").append(this.valueStringifier.apply(this.getValue())));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.renderOutline(this.getX(), this.getY(), this.width, this.height, this.active ? 0xFFFFFFFF : 0xFF808080);
        graphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), this.getX() + this.width / 2,
                this.getY() + (this.height - 8) / 2, this.active ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();

        Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (this.values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            return new CycleButton<>(x, y, width, height, name, this.values, 0, this.valueStringifier, onValueChange);
        }
    }
}
