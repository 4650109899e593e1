// Stand-in for Blaze3D's Window: the game window's size in GUI-scaled pixels.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Sizes are fixed here; the game's Window recomputes them from the GUI scale.
     */
    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return this.guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return this.guiScaledHeight;
    }
}
