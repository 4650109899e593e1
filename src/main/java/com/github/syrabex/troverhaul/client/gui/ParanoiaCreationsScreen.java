/*
 * Client screen listing the creations from the opening packet in a scrollable selection list, with
 * six order buttons and a cancel button. Clicking an entry sets the list's selection, and the
 * list's setSelected override copies the entry's index into the screen. send() bounds-checks that
 * index, sends the order for that creation's entity id to the server and closes the screen. init
 * must call layout() before placing widgets. render draws the frame first so that the list and
 * buttons land on top.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenParanoiaCreationsPacket;
import com.github.syrabex.troverhaul.network.ParanoiaCreationOrderPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ParanoiaCreationsScreen extends Screen {

    /**
     * Upper bounds of the panel; layout() never lets it shrink below 260 by 185.
     */
    private static final int UI_WIDTH = 330;
    private static final int UI_HEIGHT = 245;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 24;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    private static final int COLOR_BG_TOP = 0xFF0C1017;
    private static final int COLOR_BG_BOTTOM = 0xFF171C26;
    private static final int COLOR_FRAME = 0xFF333B49;
    private static final int COLOR_PANEL = 0xFF1B2330;
    private static final int COLOR_PANEL_HEADER_TOP = 0xFF263346;
    private static final int COLOR_PANEL_HEADER_BOTTOM = 0xFF202A38;
    private static final int COLOR_ACCENT = 0xFF8B6BFF;
    private static final int COLOR_TEXT = 0xFFECEAF6;
    private static final int COLOR_MUTED = 0xFFA9A7B8;
    private static final int COLOR_ROW = 0xFF222B39;
    private static final int COLOR_ROW_HOVER = 0xFF303A4D;
    private static final int COLOR_ROW_SELECTED = 0xFF433D65;

    private final OpenParanoiaCreationsPacket data;
    private CreationList list;
    /**
     * Index into data.creations(); it stays -1 until a row is clicked, and until then the order
     * buttons do nothing.
     */
    private int selected = -1;
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;

    public ParanoiaCreationsScreen(OpenParanoiaCreationsPacket data) {
        super(Component.translatable("troverhaul.screen.paranoia_creations.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        layout();
        int listX = this.left + 12;
        // The list starts 22px below the header, under the header caption. Its height leaves 78px
        // for the header margin and the two button rows: uiHeight 245 gives 143, which holds five
        // full 24px rows.
        int listY = this.top + HEADER_HEIGHT + 22;
        int listW = this.uiWidth - 24;
        int listH = this.uiHeight - HEADER_HEIGHT - 78;
        this.list = new CreationList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
        // The list constructor takes the width, height, y and row height; x is set separately.
        this.list.setX(listX);
        for (int i = 0; i < this.data.creations().size(); i++) {
            // Each entry keeps its position so that a selection maps back to data.creations().
            this.list.children().add(new CreationEntry(i, this.data.creations().get(i)));
        }
        this.addRenderableWidget(list);

        int buttonY = this.top + this.uiHeight - 46;
        // Six buttons with five 6px gaps across the inner width: (330 - 24 - 30) / 6 = 46.
        int buttonW = (this.uiWidth - 24 - GAP * 5) / 6;
        int x = this.left + 12;
        addOrderButton(x, buttonY, buttonW, "follow", ParanoiaCreationOrderPacket.Order.FOLLOW);
        addOrderButton(x + buttonW + GAP, buttonY, buttonW, "stay", ParanoiaCreationOrderPacket.Order.STAY);
        addOrderButton(x + (buttonW + GAP) * 2, buttonY, buttonW, "protect", ParanoiaCreationOrderPacket.Order.PROTECT);
        addOrderButton(x + (buttonW + GAP) * 3, buttonY, buttonW, "attack", ParanoiaCreationOrderPacket.Order.ATTACK);
        addOrderButton(x + (buttonW + GAP) * 4, buttonY, buttonW, "recall", ParanoiaCreationOrderPacket.Order.RECALL);
        addOrderButton(x + (buttonW + GAP) * 5, buttonY, buttonW, "dismiss", ParanoiaCreationOrderPacket.Order.DISMISS);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(this.left + 12, this.top + this.uiHeight - 23, this.uiWidth - 24, BUTTON_HEIGHT).build());
    }

    /**
     * The key is appended to the screen's translation prefix to form the button label.
     */
    private void addOrderButton(int x, int y, int w, String key, ParanoiaCreationOrderPacket.Order order) {
        this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.paranoia_creations." + key), button -> send(order))
                .bounds(x, y, w, BUTTON_HEIGHT).build());
    }

    private void send(ParanoiaCreationOrderPacket.Order order) {
        // Does nothing without a valid selection; after sending, setScreen(null) closes the
        // screen.
        if (this.selected < 0 || this.selected >= this.data.creations().size()) {
            return;
        }
        ModNetwork.sendToServer(new ParanoiaCreationOrderPacket(this.data.creations().get(this.selected).entityId(), order));
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Called only from CreationList.setSelected.
     */
    private void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Left empty so that nothing is drawn as background apart from the frame that render paints
     * itself.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFrame(graphics);
        graphics.drawString(this.font, this.title, this.left + 8, this.top + 8, COLOR_TEXT);
        graphics.drawString(this.font, Component.translatable("troverhaul.screen.paranoia_creations.header"), this.left + 14, this.top + HEADER_HEIGHT + 8, COLOR_MUTED);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void layout() {
        // Window minus 10px on each side, clamped to 260..330 wide and 185..245 tall, then
        // centered.
        this.uiWidth = Math.min(UI_WIDTH, Math.max(260, this.width - 20));
        this.uiHeight = Math.min(UI_HEIGHT, Math.max(185, this.height - 20));
        this.left = (this.width - this.uiWidth) / 2;
        this.top = (this.height - this.uiHeight) / 2;
    }

    /**
     * Paints the gradient body, four 1px border lines, the header gradient and a 1px accent line
     * under the header. Last comes the list panel, which ends 52px above the bottom, just above
     * the order buttons.
     */
    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(this.left, this.top, this.left + this.uiWidth, this.top + this.uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(this.left, this.top, this.left + this.uiWidth, this.top + 1, COLOR_FRAME);
        graphics.fill(this.left, this.top + this.uiHeight - 1, this.left + this.uiWidth, this.top + this.uiHeight, COLOR_FRAME);
        graphics.fill(this.left, this.top, this.left + 1, this.top + this.uiHeight, COLOR_FRAME);
        graphics.fill(this.left + this.uiWidth - 1, this.top, this.left + this.uiWidth, this.top + this.uiHeight, COLOR_FRAME);
        graphics.fillGradient(this.left + 1, this.top + 1, this.left + this.uiWidth - 1, this.top + HEADER_HEIGHT, COLOR_PANEL_HEADER_TOP, COLOR_PANEL_HEADER_BOTTOM);
        graphics.fill(this.left + 1, this.top + HEADER_HEIGHT, this.left + this.uiWidth - 1, this.top + HEADER_HEIGHT + 1, COLOR_ACCENT);
        graphics.fill(this.left + 10, this.top + HEADER_HEIGHT + 18, this.left + this.uiWidth - 10, this.top + this.uiHeight - 52, COLOR_PANEL);
    }

    private class CreationList extends ObjectSelectionList<CreationEntry> {
        CreationList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
            super(minecraft, width, height, y, rowHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6px inside the list's right edge instead of the library's
            // default position.
            return this.getX() + this.width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows are 10px narrower than the list so they clear the scrollbar, with a minimum
            // width of 20.
            return Math.max(20, this.width - 10);
        }

        @Override
        public void setSelected(CreationEntry entry) {
            super.setSelected(entry);
            if (entry != null) {
                ParanoiaCreationsScreen.this.setSelected(entry.index);
            }
        }
    }

    private class CreationEntry extends ObjectSelectionList.Entry<CreationEntry> {
        private final int index;
        private final OpenParanoiaCreationsPacket.CreationEntry creation;

        CreationEntry(int index, OpenParanoiaCreationsPacket.CreationEntry creation) {
            this.index = index;
            this.creation = creation;
        }

        @Override
        public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean selectedRow = list.getSelected() == this;
            // Selected takes priority over hovered, and hovered over the plain row colour; the
            // fill stops 1px short so adjacent rows are separated.
            int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
            String text = creation.name() + "  " + creation.healthPct() + "%  " + creation.order();
            // The text is cut so it fits the row minus 10px of padding, with "..." appended when
            // it does not fit.
            String shown = ParanoiaCreationsScreen.this.font.width(text) > entryWidth - 10
                    ? ParanoiaCreationsScreen.this.font.plainSubstrByWidth(text, entryWidth - 10 - ParanoiaCreationsScreen.this.font.width("...")) + "..."
                    : text;
            graphics.drawString(ParanoiaCreationsScreen.this.font, shown, x + 6, y + 7, COLOR_TEXT);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            list.setSelected(this);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(creation.name());
        }
    }
}
