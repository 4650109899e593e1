/*
 * Client screen that shows the looter slots and settings carried by an OpenLooterScreenPacket and
 * turns each button press into a LooterManageActionPacket sent to the server. init first sizes and
 * centres the frame through layout, then fills a scrolling slot list and places three rows of
 * buttons beneath it. render paints the frame and header text, then hands off to Screen to draw
 * the widgets. The chosen row lives in the selected field, which SlotList.setSelected keeps
 * current and which gates the select, clear and lock buttons. The screen never edits the packet,
 * so toggle labels show the state as it was received.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.LooterManageActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenLooterScreenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LooterManagerScreen extends Screen {
    private static final int UI_WIDTH = 430;
    private static final int UI_HEIGHT = 282;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 24;
    private static final int BUTTON_HEIGHT = 20;

    private static final int COLOR_BG_TOP = 0xFF0C1117;
    private static final int COLOR_BG_BOTTOM = 0xFF171E27;
    private static final int COLOR_FRAME = 0xFF303A48;
    private static final int COLOR_PANEL = 0xFF1C2530;
    private static final int COLOR_HEADER_TOP = 0xFF263445;
    private static final int COLOR_HEADER_BOTTOM = 0xFF202B39;
    private static final int COLOR_ACCENT = 0xFF6B5BCE;
    private static final int COLOR_TEXT = 0xFFE8F0F6;
    private static final int COLOR_MUTED = 0xFFAAB5C0;

    private static final int COLOR_ROW = 0xFF222D3A;
    private static final int COLOR_ROW_HOVER = 0xFF2E3B4D;
    private static final int COLOR_ROW_SELECTED = 0xFF443B72;

    /**
     * Server snapshot; the selected field indexes positions in data.slots(), while outgoing
     * packets carry each slot's own index().
     */
    private final OpenLooterScreenPacket data;
    private SlotList slotList;
    private Button selectButton;
    private Button clearButton;
    private Button lockButton;
    /**
     * -1 means no row is chosen, which leaves the select, clear and lock buttons disabled.
     */
    private int selected = -1;

    /**
     * left, top, uiWidth and uiHeight are set by layout at the start of each init and read by
     * render and drawFrame.
     */
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;

    public LooterManagerScreen(OpenLooterScreenPacket data) {
        super(Component.translatable("troverhaul.screen.looter.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        // Must run first, because every position below is derived from left, top, uiWidth and
        // uiHeight.
        layout();

        int listX = left + 12;
        int listY = top + HEADER_HEIGHT + 34;
        int listW = uiWidth - 24;
        // At full size the list starts at top+58 and is 282-24-106 = 152 pixels tall, about six
        // 24-pixel rows, so it ends at top+210, just above the first button row at top+216.
        int listH = uiHeight - HEADER_HEIGHT - 106;

        slotList = new SlotList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
        slotList.setX(listX);
        // List rows follow the order of data.slots(), and if several slots are flagged as
        // selected, the last one wins.
        for (int i = 0; i < data.slots().size(); i++) {
            OpenLooterScreenPacket.LooterSlot s = data.slots().get(i);
            SlotEntry entry = new SlotEntry(i, s);
            slotList.children().add(entry);
            if (s.selected()) {
                selected = i;
                slotList.setSelected(entry);
            }
        }
        addRenderableWidget(slotList);

        int buttonY = top + uiHeight - 66;
        // At width 430, buttonW is (430-60)/4 = 92, which puts the four buttons at left+12,
        // left+110, left+208 and left+306, 6 pixels apart.
        int buttonW = (uiWidth - 60) / 4;
        selectButton = actionButton("troverhaul.common.select", LooterManageActionPacket.Action.SELECT, left + 12, buttonY, buttonW);
        clearButton = actionButton("troverhaul.common.clear", LooterManageActionPacket.Action.CLEAR, left + 18 + buttonW, buttonY, buttonW);
        lockButton = actionButton("troverhaul.screen.looter.lock", LooterManageActionPacket.Action.TOGGLE_LOCK, left + 24 + buttonW * 2, buttonY, buttonW);
        // Sort stays enabled whatever the selection, so it is not kept in a field for
        // updateSelectionButtons.
        Button sort = Button.builder(Component.translatable("troverhaul.screen.looter.sort"), b -> send(LooterManageActionPacket.Action.SORT))
                .bounds(left + 30 + buttonW * 3, buttonY, buttonW, BUTTON_HEIGHT).build();
        addRenderableWidget(sort);

        int toggleY = buttonY + 23;
        // Five buttons share this row; at width 430 each is (430-72)/5 = 71 pixels wide.
        int toggleW = (uiWidth - 72) / 5;
        // The label shows the packet's state, and pressing only sends a toggle request, so the
        // label does not change on this screen.
        addRenderableWidget(Button.builder(settingLabel("troverhaul.screen.looter.swap", data.swapEnabled()), b -> send(LooterManageActionPacket.Action.TOGGLE_SWAP))
                .bounds(left + 12, toggleY, toggleW, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(settingLabel("troverhaul.screen.looter.auto", data.autoCollect()), b -> send(LooterManageActionPacket.Action.TOGGLE_AUTO))
                .bounds(left + 18 + toggleW, toggleY, toggleW, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(settingLabel("troverhaul.screen.looter.manual", data.manualApproval()), b -> send(LooterManageActionPacket.Action.TOGGLE_MANUAL))
                .bounds(left + 24 + toggleW * 2, toggleY, toggleW, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(settingLabel("troverhaul.screen.looter.named", data.namedOnlyFilter()), b -> send(LooterManageActionPacket.Action.TOGGLE_NAMED_FILTER))
                .bounds(left + 30 + toggleW * 3, toggleY, toggleW, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.looter.bind"), b -> send(LooterManageActionPacket.Action.BIND_BACKUP))
                .bounds(left + 36 + toggleW * 4, toggleY, toggleW, BUTTON_HEIGHT).build());

        int pendingY = toggleY + 23;
        int halfW = (uiWidth - 30) / 2;
        Button accept = Button.builder(Component.translatable("troverhaul.screen.looter.accept_pending"), b -> send(LooterManageActionPacket.Action.ACCEPT_PENDING))
                .bounds(left + 12, pendingY, halfW, BUTTON_HEIGHT).build();
        // Accept and reject are usable only while a non-blank pending name exists; reject simply
        // copies accept's state.
        accept.active = data.pendingName() != null && !data.pendingName().isBlank();
        addRenderableWidget(accept);
        Button reject = Button.builder(Component.translatable("troverhaul.screen.looter.reject_pending"), b -> send(LooterManageActionPacket.Action.REJECT_PENDING))
                .bounds(left + 18 + halfW, pendingY, halfW, BUTTON_HEIGHT).build();
        reject.active = accept.active;
        addRenderableWidget(reject);

        // Needed after the buttons exist: the setSelected calls made during the slot loop ran
        // before the buttons were built, so they could not enable them.
        updateSelectionButtons();
    }

    private Button actionButton(String key, LooterManageActionPacket.Action action, int x, int y, int width) {
        Button button = Button.builder(Component.translatable(key), b -> send(action))
                .bounds(x, y, width, BUTTON_HEIGHT).build();
        addRenderableWidget(button);
        return button;
    }

    private Component settingLabel(String key, boolean enabled) {
        return Component.translatable(key, Component.translatable(enabled ? "troverhaul.common.on" : "troverhaul.common.off"));
    }

    private void send(LooterManageActionPacket.Action action) {
        // Falls back to slot 0 when no row is chosen, so actions that ignore the selection, such
        // as SORT or the toggles, still send a slot number.
        int slot = selected >= 0 && selected < data.slots().size() ? data.slots().get(selected).index() : 0;
        ModNetwork.sendToServer(new LooterManageActionPacket(action, slot));
    }

    private void setSelected(int value) {
        selected = value;
        updateSelectionButtons();
    }

    /**
     * The null checks cover calls from the slot loop in init, which happen before these buttons
     * are created.
     */
    private void updateSelectionButtons() {
        boolean active = selected >= 0 && selected < data.slots().size();
        if (selectButton != null) selectButton.active = active;
        if (clearButton != null) clearButton.active = active;
        if (lockButton != null) lockButton.active = active;
    }

    /**
     * Left empty to stop the default background; drawFrame paints its own backdrop instead.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFrame(graphics);
        graphics.drawString(font, title, left + 8, top + 8, COLOR_TEXT);
        graphics.drawString(font, Component.translatable("troverhaul.screen.looter.header"), left + 14, top + HEADER_HEIGHT + 8, COLOR_MUTED);
        String pending = data.pendingName() == null || data.pendingName().isBlank()
                ? Component.translatable("troverhaul.screen.looter.pending_none").getString()
                : Component.translatable("troverhaul.screen.looter.pending", data.pendingName()).getString();
        graphics.drawString(font, pending, left + 14, top + HEADER_HEIGHT + 21, COLOR_MUTED);
        // Called last so the widgets are drawn on top of the frame and text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening this screen does not pause a single-player game.
        return false;
    }

    private void layout() {
        // Keeps a 20-pixel margin but clamps the size to 310..430 wide and 230..282 tall; on a
        // 300-wide window, uiWidth becomes 310 and left becomes (300-310)/2 = -5.
        uiWidth = Math.min(UI_WIDTH, Math.max(310, width - 20));
        uiHeight = Math.min(UI_HEIGHT, Math.max(230, height - 20));
        left = (width - uiWidth) / 2;
        top = (height - uiHeight) / 2;
    }

    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
        graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);

        graphics.fillGradient(left + 1, top + 1, left + uiWidth - 1, top + HEADER_HEIGHT, COLOR_HEADER_TOP, COLOR_HEADER_BOTTOM);
        graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
        // The panel behind the list runs from top+54 to uiHeight-72, a few pixels larger than the
        // list itself, so it frames the list.
        graphics.fill(left + 10, top + HEADER_HEIGHT + 30, left + uiWidth - 10, top + uiHeight - 72, COLOR_PANEL);
    }

    private class SlotList extends ObjectSelectionList<SlotEntry> {
        SlotList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 pixels inside the list's right edge rather than at the
            // default position.
            return getX() + width - 6;
        }

        @Override
        public int getRowWidth() {
            // Keeps a 10-pixel gutter for the scrollbar, with a floor of 20 for very narrow lists.
            return Math.max(20, width - 10);
        }

        @Override
        public void setSelected(SlotEntry entry) {
            super.setSelected(entry);
            // A null entry clears the list highlight but leaves the screen's selected index and
            // its buttons unchanged.
            if (entry != null) {
                LooterManagerScreen.this.setSelected(entry.index);
            }
        }
    }

    private class SlotEntry extends ObjectSelectionList.Entry<SlotEntry> {
        private final int index;
        private final OpenLooterScreenPacket.LooterSlot slot;

        SlotEntry(int index, OpenLooterScreenPacket.LooterSlot slot) {
            this.index = index;
            this.slot = slot;
        }

        @Override
        public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Checks the list's own selection rather than the screen's index, so the highlight
            // always matches what the list reports.
            boolean selectedRow = slotList.getSelected() == this;
            int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);

            // A blank name stands for an empty slot and shows a translated placeholder.
            String name = slot.name().isBlank() ? Component.translatable("troverhaul.skill.portfolio.slot_empty_name").getString() : slot.name();
            String lock = slot.locked() ? " [L]" : "";
            // EP is shown only when the slot has a non-blank typeId.
            String detail = slot.typeId().isBlank() ? "" : "  EP " + slot.ep();
            // Slot numbers are shown 1-based; a slot with index 0 appears as [1].
            String text = "[" + (slot.index() + 1) + "] " + name + lock + detail;
            // Text wider than entryWidth-10 is cut short enough that the cut text plus "..." still
            // fits in that width.
            String shown = font.width(text) > entryWidth - 10 ? font.plainSubstrByWidth(text, entryWidth - 10 - font.width("...")) + "..." : text;
            graphics.drawString(font, shown, x + 6, y + 7, COLOR_TEXT);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            slotList.setSelected(this);
            // Returning true consumes the click so it is not passed on to other widgets.
            return true;
        }

        @Override
        public Component getNarration() {
            // Narrates the raw name, so an empty slot narrates as blank, unlike the placeholder in
            // the drawn row.
            return Component.literal(slot.name());
        }
    }
}
