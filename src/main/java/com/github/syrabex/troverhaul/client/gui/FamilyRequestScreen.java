/*
 * Shows one incoming family request at a time with accept and deny buttons, sending the answer as
 * a FamilyRequestResponsePacket that echoes the requester's id and the action. Requests that
 * arrive while a request screen is already showing wait in a static first-in, first-out queue.
 * Answering or closing opens the next queued request, or closes the screen when none remain.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.FamilyRequestResponsePacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyRequestPacket;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FamilyRequestScreen extends Screen {
    private static final int UI_WIDTH = 260;
    private static final int UI_HEIGHT = 110;
    private static final int COLOR_BG = 0xFF111821;
    private static final int COLOR_FRAME = 0xFF384656;
    private static final int COLOR_TEXT = 0xFFE8EEF5;
    private final OpenFamilyRequestPacket data;
    private int left;
    private int top;
    /**
     * Static so waiting requests outlive the screen instance that is replaced when each one is
     * shown.
     */
    private static final Queue<OpenFamilyRequestPacket> REQUEST_QUEUE = new ArrayDeque<>();

    public FamilyRequestScreen(OpenFamilyRequestPacket data) {
        super(Component.translatable("troverhaul.screen.family_request.title"));
        this.data = data;
    }

    public static void openOrQueue(OpenFamilyRequestPacket data) {
        Minecraft minecraft = Minecraft.getInstance();
        // Requests are only queued behind another request screen; any other open screen is
        // replaced outright.
        if (minecraft.screen instanceof FamilyRequestScreen) {
            REQUEST_QUEUE.add(data);
        } else {
            minecraft.setScreen(new FamilyRequestScreen(data));
        }
    }

    @Override
    protected void init() {
        left = (width - UI_WIDTH) / 2;
        top = (height - UI_HEIGHT) / 2;
        int buttonW = 92;
        int y = top + UI_HEIGHT - 30;
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.common.accept"), button -> respond(true)).bounds(left + 28, y, buttonW, 20).build());
        // Mirrors the accept button, placed 28 px in from the right edge instead of the left.
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.common.deny"), button -> respond(false)).bounds(left + UI_WIDTH - 28 - buttonW, y, buttonW, 20).build());
    }

    private void respond(boolean accepted) {
        ModNetwork.sendToServer(new FamilyRequestResponsePacket(data.requesterId(), data.action(), accepted));
        // The response is sent before moving on, so each answered request is sent once and then
        // removed from view.
        openNext();
    }

    private void openNext() {
        OpenFamilyRequestPacket next = REQUEST_QUEUE.poll();
        // An empty queue sets the screen to null, which closes it.
        Minecraft.getInstance().setScreen(next == null ? null : new FamilyRequestScreen(next));
    }

    @Override
    public void onClose() {
        openNext();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(left, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_BG);
        graphics.fill(left, top, left + UI_WIDTH, top + 1, COLOR_FRAME);
        graphics.fill(left, top + UI_HEIGHT - 1, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + UI_HEIGHT, COLOR_FRAME);
        graphics.fill(left + UI_WIDTH - 1, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
        graphics.drawString(this.font, title, left + 8, top + 8, COLOR_TEXT);
        // The action is shown as its raw enum name, not a translated label.
        graphics.drawString(this.font, Component.translatable("troverhaul.screen.family_request.body", data.requesterName(), data.action().name()), left + 12, top + 42, COLOR_TEXT);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
