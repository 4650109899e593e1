// Stand-in for Minecraft's GuiEventListener: receives mouse and keyboard input on a screen.
package net.minecraft.client.gui.components.events;

/**
 * Minecraft's listener also gets typed characters, key and button releases, and drags.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
