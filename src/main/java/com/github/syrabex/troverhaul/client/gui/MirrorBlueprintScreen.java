/*
 * Client screen that lists blueprint slots received from the server and lets the player pick one.
 * init centres a fixed 300×175 panel, stores its corner in left and top, and adds one button per
 * slot plus a Done button. render then draws the panel at that same corner before the buttons.
 * Choosing a slot sends a SelectMirrorBlueprintPacket and closes the screen.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorBlueprints;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenMirrorBlueprintScreenPacket;
import com.github.syrabex.troverhaul.network.SelectMirrorBlueprintPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MirrorBlueprintScreen extends Screen {
    private static final int UI_WIDTH = 300;
    private static final int UI_HEIGHT = 175;
    private static final int COLOR_BG = 0xFF111821;
    private static final int COLOR_FRAME = 0xFF5A4B88;
    private static final int COLOR_TEXT = 0xFFEDE9FF;
    private static final int COLOR_MUTED = 0xFFB9B2CF;

    private final OpenMirrorBlueprintScreenPacket data;
    private int left;
    private int top;

    public MirrorBlueprintScreen(OpenMirrorBlueprintScreenPacket data) {
        super(Component.translatable("troverhaul.screen.mirror_blueprints.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        // The corner is recomputed on every init, so the panel re-centres when the window is
        // resized. For example, a 400-wide window gives left = (400 - 300) / 2 = 50.
        left = (width - UI_WIDTH) / 2;
        top = (height - UI_HEIGHT) / 2;
        int y = top + 30;
        // Only the first five slots get buttons, even though the packet can carry up to sixteen.
        // Rows are 23 px apart starting at top+30, so the fifth button ends at top+142, just above
        // the Done button at top+147.
        for (int i = 0; i < data.slots().size() && i < 5; i++) {
            MirrorBlueprints.Slot slot = data.slots().get(i);
            Component label = Component.translatable(
                    "troverhaul.screen.mirror_blueprints.slot",
                    slot.index() + 1,
                    slot.name(),
                    slot.blocks(),
                    slot.selected() ? "*" : ""
            );
            // The callback passes slot.index(), not the loop counter, so the server receives the
            // slot's own index. The label shows that index plus one, and "*" marks the currently
            // selected slot.
            addRenderableWidget(Button.builder(label, button -> select(slot.index()))
                    .bounds(left + 12, y + i * 23, 276, 20)
                    .build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + 12, top + UI_HEIGHT - 28, 276, 20)
                .build());
    }

    /**
     * Sends the choice and closes at once, so the screen never shows the updated selection.
     */
    private void select(int slot) {
        ModNetwork.sendToServer(new SelectMirrorBlueprintPacket(slot));
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open in single player.
        return false;
    }

    // Intentionally empty: the panel is drawn in render() without the default screen background.
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the dark panel and a 1 px frame on each edge. This happens before super.render, so
        // the buttons are drawn on top of the panel.
        graphics.fill(left, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_BG);
        graphics.fill(left, top, left + UI_WIDTH, top + 1, COLOR_FRAME);
        graphics.fill(left, top + UI_HEIGHT - 1, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + UI_HEIGHT, COLOR_FRAME);
        graphics.fill(left + UI_WIDTH - 1, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
        graphics.drawString(font, title, left + 8, top + 8, COLOR_TEXT);
        graphics.drawString(font, Component.translatable("troverhaul.screen.mirror_blueprints.hint"), left + 12, top + 20, COLOR_MUTED);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
