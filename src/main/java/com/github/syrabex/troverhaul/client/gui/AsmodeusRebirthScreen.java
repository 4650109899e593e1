/*
 * Shows the souls carried by an open-screen packet as a selectable list, and sends the chosen
 * soul's index to the server when Revive is pressed. init computes a centred layout, fills the
 * list and builds the two buttons. Picking a row passes through SoulList.setSelected into the
 * screen's selected field, which enables the Revive button. selected is a position in the list,
 * while the packet sent carries the soul's own index() value.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.AsmodeusRebirthActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenAsmodeusRebirthScreenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AsmodeusRebirthScreen extends Screen {
    private static final int UI_WIDTH = 390;
    private static final int UI_HEIGHT = 250;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 25;
    private static final int BUTTON_HEIGHT = 20;

    private static final int COLOR_BG_TOP = 0xFF120D13;
    private static final int COLOR_BG_BOTTOM = 0xFF24171F;
    private static final int COLOR_FRAME = 0xFFB46B9B;
    private static final int COLOR_PANEL = 0xFF2B1D27;
    private static final int COLOR_HEADER_TOP = 0xFF4B2A3D;
    private static final int COLOR_HEADER_BOTTOM = 0xFF372432;
    private static final int COLOR_ACCENT = 0xFFE6B7D2;
    private static final int COLOR_TEXT = 0xFFFFEEF7;
    private static final int COLOR_MUTED = 0xFFD4BCCB;
    private static final int COLOR_ROW = 0xFF352631;
    private static final int COLOR_ROW_HOVER = 0xFF463142;
    private static final int COLOR_ROW_SELECTED = 0xFF68455E;

    private final OpenAsmodeusRebirthScreenPacket data;
    private SoulList soulList;
    private Button reviveButton;
    /**
     * List position of the chosen soul, -1 for none; init sets the Revive button's state from it.
     */
    private int selected = -1;
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;

    public AsmodeusRebirthScreen(OpenAsmodeusRebirthScreenPacket data) {
        super(Component.translatable("troverhaul.screen.asmodeus_rebirth.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        layout();

        // The list sits 12 px in from each side, below the header plus 22 px for the subheader;
        // with uiHeight 250, listH is 250 - 24 - 62 = 164, so the list ends 40 px above the bottom
        // edge, leaving room for the buttons.
        int listX = left + 12;
        int listY = top + HEADER_HEIGHT + 22;
        int listW = uiWidth - 24;
        int listH = uiHeight - HEADER_HEIGHT - 62;
        soulList = new SoulList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
        soulList.setX(listX);
        for (int i = 0; i < data.souls().size(); i++) {
            // Each entry keeps its list position i, which is what the screen's selected field
            // later holds.
            soulList.children().add(new SoulEntry(i, data.souls().get(i)));
        }
        addRenderableWidget(soulList);

        int buttonY = top + uiHeight - 30;
        // Both buttons share the width minus 30 px of margins (12 left, 6 between, 12 right); with
        // uiWidth 390 each is 180 px wide, and Cancel starts at left + 198.
        int buttonW = (uiWidth - 30) / 2;
        reviveButton = Button.builder(Component.translatable("troverhaul.screen.asmodeus_rebirth.revive"),
                        button -> revive())
                .bounds(left + 12, buttonY, buttonW, BUTTON_HEIGHT)
                .build();
        reviveButton.active = this.selected >= 0;
        addRenderableWidget(reviveButton);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 18 + buttonW, buttonY, buttonW, BUTTON_HEIGHT)
                .build());
    }

    private void revive() {
        // The range check keeps a stale or unset selection from indexing the souls list.
        if (this.selected < 0 || this.selected >= data.souls().size()) return;
        // The soul's own index() is sent, not its list position, and the screen closes right
        // after.
        ModNetwork.sendToServer(new AsmodeusRebirthActionPacket(data.souls().get(this.selected).index()));
        Minecraft.getInstance().setScreen(null);
    }

    private void setSelected(int selected) {
        this.selected = selected;
        if (reviveButton != null) {
            reviveButton.active = selected >= 0;
        }
    }

    /**
     * Left empty so the default backdrop is not drawn; drawFrame in render paints the panel
     * instead.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn before super.render so the list and buttons appear on top of it.
        drawFrame(graphics);
        graphics.drawString(this.font, this.title, left + 8, top + 8, COLOR_TEXT);
        graphics.drawString(this.font, Component.translatable("troverhaul.screen.asmodeus_rebirth.header"),
                left + 14, top + HEADER_HEIGHT + 8, COLOR_MUTED);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    private void layout() {
        // The panel is 20 px narrower than the window, at least 300 and at most 390 px wide; a
        // window 340 wide gives 320, and one 250 wide still gives 300, wider than the window.
        // Height follows the same rule with 180 and 250.
        uiWidth = Math.min(UI_WIDTH, Math.max(300, width - 20));
        uiHeight = Math.min(UI_HEIGHT, Math.max(180, height - 20));
        left = (width - uiWidth) / 2;
        top = (height - uiHeight) / 2;
    }

    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
        graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fillGradient(left + 1, top + 1, left + uiWidth - 1, top + HEADER_HEIGHT,
                COLOR_HEADER_TOP, COLOR_HEADER_BOTTOM);
        graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
        // The inner panel runs from 18 px below the header to 36 px above the bottom, 2 px wider
        // than the list on each side and 4 px taller at each end.
        graphics.fill(left + 10, top + HEADER_HEIGHT + 18, left + uiWidth - 10, top + uiHeight - 36, COLOR_PANEL);
    }

    private class SoulList extends ObjectSelectionList<SoulEntry> {
        SoulList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
            super(minecraft, width, height, y, rowHeight);
        }

        protected int getScrollbarPosition() {
            return getX() + width - 6;
        }

        public int getRowWidth() {
            // Rows are 10 px narrower than the list but never under 20 px.
            return Math.max(20, width - 10);
        }

        @Override
        public void setSelected(SoulEntry entry) {
            super.setSelected(entry);
            // A null entry updates the list but leaves the screen's selection and the Revive
            // button as they were.
            if (entry != null) {
                AsmodeusRebirthScreen.this.setSelected(entry.index);
            }
        }
    }

    private class SoulEntry extends ObjectSelectionList.Entry<SoulEntry> {
        private final int index;
        private final OpenAsmodeusRebirthScreenPacket.SoulEntry soul;

        SoulEntry(int index, OpenAsmodeusRebirthScreenPacket.SoulEntry soul) {
            this.index = index;
            this.soul = soul;
        }

        public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean selectedRow = AsmodeusRebirthScreen.this.soulList.getSelected() == this;
            // Selected beats hovered, so a selected row under the mouse keeps the selected colour.
            int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
            // The type id and the max EP cost are appended only when present, and the label number
            // is index() + 1.
            String detail = soul.typeId().isBlank() ? "" : "  " + soul.typeId();
            if (soul.ep() > 0) detail += "  Cost " + soul.ep() + " max EP";
            String text = "[" + (soul.index() + 1) + "] " + soul.name() + detail;
            // Text wider than the row minus 10 px is cut to leave room for "...", so the shown
            // string still fits in that width.
            String shown = AsmodeusRebirthScreen.this.font.width(text) > entryWidth - 10
                    ? AsmodeusRebirthScreen.this.font.plainSubstrByWidth(text, entryWidth - 10 - AsmodeusRebirthScreen.this.font.width("...")) + "..."
                    : text;
            graphics.drawString(AsmodeusRebirthScreen.this.font, shown, x + 6, y + 8, COLOR_TEXT);
        }

        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Any mouse button selects the row, and returning true consumes the click.
            AsmodeusRebirthScreen.this.soulList.setSelected(this);
            return true;
        }

        public Component getNarration() {
            return Component.literal(soul.name());
        }
    }
}
