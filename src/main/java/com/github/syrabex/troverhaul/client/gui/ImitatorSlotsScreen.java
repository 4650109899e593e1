/*
 * Shows a standalone slot picker built from an OpenImitatorSlotsPacket, lists the packet's slot
 * names, and sends the chosen index back to the server in a SelectImitatorSlotPacket. init sets
 * the header text from the packet's mode, runs layout to compute every position, and then builds
 * the list and the two buttons from those positions. Clicking a SlotEntry selects it in SlotList,
 * which forwards the slot index to the outer setSelected; that method stores the index and enables
 * Select only if canSelectSlot accepts it. Select sends the mode, the index and the pending id and
 * then closes the screen, while Cancel only closes it.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenImitatorSlotsPacket;
import com.github.syrabex.troverhaul.network.SelectImitatorSlotPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ImitatorSlotsScreen extends Screen {

    /**
     * The packet the screen was opened with. Its mode, slot names, pending name and pending id are
     * only read here.
     */
    private final OpenImitatorSlotsPacket data;
    private SlotList slotList;
    private Button selectButton;
    private Button cancelButton;
    private Component headerText;
    /**
     * Slot index of the chosen row, or -1 until a row is clicked.
     */
    private int selected = -1;

    private static final int UI_WIDTH = 260;
    private static final int UI_HEIGHT = 220;
    private static final int HEADER_HEIGHT = 22;
    private static final int PANEL_HEADER_HEIGHT = 16;
    private static final int PANEL_PADDING = 6;
    private static final int ROW_HEIGHT = 22;
    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;

    private static final int COLOR_BG_TOP = 0xFF0B0E12;
    private static final int COLOR_BG_BOTTOM = 0xFF141922;
    private static final int COLOR_FRAME = 0xFF2A313D;
    private static final int COLOR_PANEL = 0xFF1A2029;
    private static final int COLOR_PANEL_HDR_TOP = 0xFF242C36;
    private static final int COLOR_PANEL_HDR_BOTTOM = 0xFF1E252E;
    private static final int COLOR_ACCENT = 0xFF4DA7C6;
    private static final int COLOR_TEXT_PRIMARY = 0xFFE6EEF5;
    private static final int COLOR_TEXT_MUTED = 0xFF9BA6B4;
    private static final int COLOR_ROW = 0xFF1F2630;
    private static final int COLOR_ROW_HOVER = 0xFF2A3442;
    private static final int COLOR_ROW_SELECTED = 0xFF334356;

    /**
     * A plain Screen has no container window, so the screen keeps its own window origin, which
     * layout sets.
     */
    private int leftPos;
    private int topPos;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int controlsX;
    private int controlsY;
    private int controlsW;
    private int controlsH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int listTop;
    private int listBottom;
    private int listInnerWidth;

    public ImitatorSlotsScreen(OpenImitatorSlotsPacket data) {
        super(Component.translatable("troverhaul.screen.imitator_slots"));
        this.data = data;
    }

    @Override
    protected void init() {
        super.init();

        // The RECORD header includes the pending name. Because the switch expression has no
        // default, adding a mode requires a new case here.
        MutableComponent component = switch (data.mode()) {
            case RECORD -> Component.translatable("troverhaul.screen.imitator.recording", data.pendingName());
            case REPLICA -> Component.translatable("troverhaul.screen.imitator.replica");
            case TRANSFORM -> Component.translatable("troverhaul.screen.imitator.transform");
        };
        headerText = component;

        // Must run before the list and buttons are built, since both read the positions it sets.
        layout();

        // The list spans listTop to listBottom inside the panel, below the panel's header strip.
        slotList = new SlotList(Minecraft.getInstance(), listInnerWidth, listBottom - listTop, listTop, listBottom, ROW_HEIGHT);
        slotList.setX(listX + PANEL_PADDING);
        populateList();
        slotList.setScrollAmount(0);
        addRenderableWidget(slotList);

        // Buttons are centred vertically in the controls strip and right-aligned. With a 260 px
        // window, controlsW is 240, each button is 80 px, and the pair starts 66 px in.
        int btnY = controlsY + (controlsH - BUTTON_HEIGHT) / 2;
        int buttonWidth = Math.min(BUTTON_WIDTH, Math.max(52, (controlsW - BUTTON_GAP - 12) / 2));
        int totalButtonWidth = buttonWidth * 2 + BUTTON_GAP;
        int firstButtonX = controlsX + Math.max(PANEL_PADDING, controlsW - totalButtonWidth - PANEL_PADDING);

        selectButton = Button.builder(Component.translatable("troverhaul.common.select"), b -> select(selected))
                .bounds(firstButtonX, btnY, buttonWidth, BUTTON_HEIGHT)
                .build();
        // Stays disabled until setSelected sees a selectable slot.
        selectButton.active = false;
        addRenderableWidget(selectButton);

        cancelButton = Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(firstButtonX + buttonWidth + BUTTON_GAP, btnY, buttonWidth, BUTTON_HEIGHT)
                .build();
        addRenderableWidget(cancelButton);
    }

    private void populateList() {
        // Entries are replaced on each call. Labels are numbered from 1, while slotIndex stays
        // 0-based.
        slotList.children().clear();
        for (int i = 0; i < data.slots().size(); i++) {
            int slotIndex = i;
            String slotName = data.slots().get(i);
            String label = "[" + (i + 1) + "] " + (slotName == null || slotName.isEmpty()
                    ? Component.translatable("troverhaul.screen.imitator.empty").getString()
                    : slotName);
            slotList.children().add(new SlotEntry(slotIndex, Component.literal(label)));
        }
    }

    private void select(int slotIndex) {
        // Nothing is sent when no row is selected.
        if (slotIndex < 0) return;
        ModNetwork.sendToServer(new SelectImitatorSlotPacket(data.mode(), slotIndex, data.pendingId()));
        Minecraft.getInstance().setScreen(null);
    }

    private void setSelected(int idx) {
        selected = idx;
        // The null check covers a list selection made before init has built the button.
        if (selectButton != null) selectButton.active = canSelectSlot(idx);
    }

    private boolean canSelectSlot(int idx) {
        if (idx < 0 || idx >= data.slots().size()) return false;
        // RECORD accepts any slot, even an empty one. The other modes need a slot with a non-blank
        // name.
        if (data.mode() == OpenImitatorSlotsPacket.Mode.RECORD) return true;
        String slotName = data.slots().get(idx);
        return slotName != null && !slotName.isBlank();
    }

    /**
     * Left empty so that no default dimmed background is drawn.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The frame and panels are drawn first so the list, the text and the widgets appear on top
        // of them.
        drawFrame(guiGraphics);
        drawPanel(guiGraphics, panelX, panelY, panelW, panelH);
        drawPanel(guiGraphics, controlsX, controlsY, controlsW, controlsH);

        guiGraphics.drawString(font, headerText, leftPos + 8, topPos + 6, COLOR_TEXT_PRIMARY);
        // Draws the panel caption inside the list panel's header strip.
        guiGraphics.drawString(font, Component.translatable("troverhaul.screen.imitator_slots"),
                listX + PANEL_PADDING, listY + 4, COLOR_TEXT_MUTED);

        slotList.render(guiGraphics, mouseX, mouseY, partialTicks);
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }

    private void layout() {
        // drawFrame repeats these formulas, so the two must change together. For example, a 200
        // px-wide screen gives min(260, max(160, 180)) = 180.
        int uiWidth = Math.min(UI_WIDTH, Math.max(160, this.width - 20));
        int uiHeight = Math.min(UI_HEIGHT, Math.max(150, this.height - 20));
        this.leftPos = (this.width - uiWidth) / 2;
        this.topPos = (this.height - uiHeight) / 2;

        this.panelX = leftPos + 10;
        this.panelW = uiWidth - 20;
        this.panelY = topPos + HEADER_HEIGHT + PANEL_PADDING;
        // The controls strip is one button tall plus padding and is pinned to the bottom, and the
        // list panel takes the height above it. With uiHeight 220, controlsY is topPos + 182 and
        // panelH is 148.
        this.controlsH = BUTTON_HEIGHT + PANEL_PADDING * 2;
        this.controlsX = panelX;
        this.controlsW = panelW;
        this.controlsY = topPos + uiHeight - controlsH - PANEL_PADDING;
        this.panelH = controlsY - panelY - PANEL_PADDING;

        this.listX = panelX;
        this.listY = panelY;
        this.listW = panelW;
        this.listH = panelH;
        this.listInnerWidth = Math.max(40, listW - PANEL_PADDING * 2);

        // List rows start below the 16 px panel header plus a 4 px gap. With panelH 148, the list
        // is 124 px tall, which is about five and a half 22 px rows.
        this.listTop = listY + PANEL_HEADER_HEIGHT + 4;
        this.listBottom = listY + listH - 4;
    }

    private void drawFrame(GuiGraphics stack) {
        int uiWidth = Math.min(UI_WIDTH, Math.max(160, this.width - 20));
        int uiHeight = Math.min(UI_HEIGHT, Math.max(150, this.height - 20));
        stack.fillGradient(leftPos, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        stack.fill(leftPos, topPos, leftPos + uiWidth, topPos + 1, COLOR_FRAME);
        stack.fill(leftPos, topPos + uiHeight - 1, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos, topPos, leftPos + 1, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos + uiWidth - 1, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);

        stack.fillGradient(leftPos + 1, topPos + 1, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT,
                COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
        stack.fill(leftPos + 1, topPos + HEADER_HEIGHT, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);
    }

    private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
        stack.fill(x, y, x + w, y + h, COLOR_PANEL);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
        stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
    }

    private class SlotList extends ObjectSelectionList<SlotEntry> {
        public SlotList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, itemHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 px in from the list's right edge.
            return getX() + width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows are 10 px narrower than the list, but at least 20 px wide.
            return Math.max(20, width - 10);
        }

        @Override
        public void setSelected(SlotEntry entry) {
            super.setSelected(entry);
            // A null selection leaves the outer screen's index and button state unchanged.
            if (entry != null) {
                ImitatorSlotsScreen.this.setSelected(entry.slotIndex);
            }
        }
    }

    private class SlotEntry extends ObjectSelectionList.Entry<SlotEntry> {
        private final int slotIndex;
        private final Component label;

        SlotEntry(int slotIndex, Component label) {
            this.slotIndex = slotIndex;
            this.label = label;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
            boolean selected = ImitatorSlotsScreen.this.slotList.getSelected() == this;
            // A selected row takes precedence over a hovered one, and a hovered row over the plain
            // row colour.
            int color = selected ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            // Stopping 1 px short of entryHeight leaves a dividing gap between rows.
            guiGraphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
            String raw = label.getString();
            String shown = raw;
            int maxWidth = Math.max(20, entryWidth - 10);
            String ellipsis = "...";
            Font font = Minecraft.getInstance().font;
            // A label wider than the row minus 10 px is cut so that the text plus the ellipsis
            // fits.
            if (font.width(raw) > maxWidth) {
                int target = Math.max(0, maxWidth - font.width(ellipsis));
                shown = font.plainSubstrByWidth(raw, target) + ellipsis;
            }
            guiGraphics.drawString(font, shown, x + 6, y + 6, COLOR_TEXT_PRIMARY);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // A click with any mouse button selects the row and is then consumed.
            ImitatorSlotsScreen.this.slotList.setSelected(this);
            return true;
        }

        @Override
        public Component getNarration() {
            // The narrator reads the same numbered label that is drawn.
            return label;
        }
    }
}
