/*
 * Shows a container screen that lists the menu's slot names as a filterable, scrollable column of
 * checkboxes, lets the player tick one, and sends that index to the server before closing. init
 * sizes the window, computes every widget position in layoutPanel, and then builds the search box,
 * the checkbox rows and the confirm button. populate rebuilds the rows: init, the search responder
 * and scrolling each reset or adjust startIndex and then call it. The selected field holds the
 * real slot index, not the row position, so a ticked slot stays ticked when the rows are rebuilt,
 * and confirm is enabled only when canSelect accepts that index.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ImitatorSelectSlotPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ImitatorSlotScreen extends AbstractContainerScreen<ImitatorSlotMenu> {

    private final List<Checkbox> boxes = new ArrayList<>();
    private Button confirm;
    private EditBox search;
    /**
     * Real index into menu.getSlots() of the ticked row, or -1 when nothing is ticked. It survives
     * populate, so a rebuilt row can start checked.
     */
    private int selected = -1;

    /**
     * Scroll position as a fraction from 0 to 1 of the way from the first to the last possible
     * startIndex. It is used only to place the scrollbar thumb.
     */
    private float scrollOffs;
    /**
     * Index into the filtered list, not the slot list, of the first visible row.
     */
    private int startIndex;
    private static final int UI_WIDTH = 240;
    private static final int UI_HEIGHT = 190;

    private static final int HEADER_HEIGHT = 22;
    private static final int PANEL_HEADER_HEIGHT = 16;
    private static final int PANEL_PADDING = 6;
    private static final int ROW_HEIGHT = 20;
    private static final int SEARCH_HEIGHT = 18;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LIST_TEXT_GUTTER = 14;

    private static final int COLOR_BG_TOP = 0xFF0B0E12;
    private static final int COLOR_BG_BOTTOM = 0xFF141922;
    private static final int COLOR_FRAME = 0xFF2A313D;
    private static final int COLOR_PANEL = 0xFF1A2029;
    private static final int COLOR_PANEL_HDR_TOP = 0xFF242C36;
    private static final int COLOR_PANEL_HDR_BOTTOM = 0xFF1E252E;
    private static final int COLOR_ACCENT = 0xFF4DA7C6;
    private static final int COLOR_TEXT_PRIMARY = 0xFFE6EEF5;
    private static final int COLOR_TEXT_MUTED = 0xFF9BA6B4;
    private static final int COLOR_FIELD_BG = 0xFF141A22;
    private static final int COLOR_SCROLL_TRACK = 0xFF141A22;
    private static final int COLOR_SCROLL_THUMB = 0xFF2A3442;

    /**
     * Absolute screen coordinates. layoutPanel computes them from leftPos and topPos after
     * super.init has set those.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listStartX;
    private int listStartY;
    private int listAreaH;
    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;
    private int confirmX;
    private int confirmY;

    public ImitatorSlotScreen(ImitatorSlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = UI_WIDTH;
        this.imageHeight = UI_HEIGHT;
    }

    @Override
    protected void init() {
        // Shrinks the window on small screens, keeping a 10 px margin on each side but never going
        // below 180x150. For example, a 200 px-wide screen gives min(240, max(180, 180)) = 180.
        // These sizes must be set before super.init, which centres the window from them into
        // leftPos and topPos.
        this.imageWidth = Math.min(UI_WIDTH, Math.max(180, this.width - 20));
        this.imageHeight = Math.min(UI_HEIGHT, Math.max(150, this.height - 20));
        super.init();
        // Every position depends on leftPos and topPos, so this call must follow super.init.
        layoutPanel();
        this.search = new EditBox(this.font, searchX, searchY, searchW, searchH,
                Component.translatable("troverhaul.manipulator.search"));
        // Each edit resets scrolling and rebuilds the rows. The box must exist before populate
        // runs, because populate reads its text.
        this.search.setResponder(s -> onSearchChanged());
        // The box has no border of its own because renderBg draws its frame through
        // drawInputField.
        this.search.setBordered(false);
        this.search.setTextColor(COLOR_TEXT_PRIMARY);
        this.addRenderableWidget(search);

        // Every init, including one after a resize, starts the list at the top.
        this.scrollOffs = 0;
        this.startIndex = 0;
        populate();

        this.confirm = Button.builder(Component.translatable("gui.confirm"), b -> send())
                .bounds(confirmX, confirmY, Math.min(80, Math.max(60, panelW - 12)), BUTTON_HEIGHT)
                .build();
        // Stays disabled until onSelect accepts a ticked row.
        this.confirm.active = false;
        this.addRenderableWidget(confirm);
    }

    private void populate() {
        // Removes the previous rows from the screen's widget lists before rebuilding; otherwise
        // old checkboxes would keep rendering and taking clicks.
        boxes.forEach(this::removeWidget);
        boxes.clear();
        int x = listStartX, y = listStartY;
        String filter = this.search.getValue().toLowerCase();
        List<String> slots = this.menu.getSlots();
        List<Integer> filtered = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            String name = slots.get(i);
            // Empty slot names are matched and shown through their translated placeholder, so
            // searching for that text finds the empty slots.
            String label = name.isEmpty() ? Component.translatable("troverhaul.skill.imitator.slot_empty").getString() : name;
            if (filter.isEmpty() || label.toLowerCase().contains(filter)) {
                filtered.add(i);
            }
        }
        // Clamps startIndex when the filter shrinks the list. With 10 matches and 4 visible rows,
        // maxStart is 6, so a startIndex of 8 becomes 6 and scrollOffs becomes 6/6 = 1.0.
        int maxStart = Math.max(0, filtered.size() - getVisibleRows());
        if (startIndex > maxStart) startIndex = maxStart;
        int offRows = Math.max(0, filtered.size() - getVisibleRows());
        this.scrollOffs = offRows == 0 ? 0F : (float) startIndex / offRows;
        int endIndex = Math.min(startIndex + getVisibleRows(), filtered.size());
        for (int i = startIndex; i < endIndex; i++) {
            // Maps the filtered position back to the real slot index, which the checkbox callback
            // and the selection both use.
            int idx = filtered.get(i);
            String name = slots.get(idx);
            String label = name.isEmpty() ? Component.translatable("troverhaul.skill.imitator.slot_empty").getString() : name;
            // Leaves room for the scrollbar and the checkbox square. With panelW 220, each row is
            // 194 px wide and its text is trimmed to 170 px.
            int rowWidth = panelW - 12 - LIST_TEXT_GUTTER;
            Component rowLabel = Component.literal(trimToWidth(label, Math.max(20, rowWidth - 24)));
            Checkbox box = Checkbox.builder(rowLabel, this.font)
                    .pos(x, y)
                    .maxWidth(rowWidth)
                    .selected(selected == idx)
                    .onValueChange((checkbox, selected) -> onSelect(idx, checkbox))
                    .build();
            this.addRenderableWidget(box);
            boxes.add(box);
            y += ROW_HEIGHT;
        }
    }

    private void onSelect(int idx, Checkbox cb) {
        // A box that has just been unticked clears the only selection.
        if (!cb.selected()) {
            selected = -1;
            confirm.active = false;
            return;
        }
        // Uncheck every other box so only one slot stays selected
        for (Checkbox other : boxes) {
            if (other != cb && other.selected())
                other.onPress();
        }
        // onPress toggles each other box and fires its callback, which takes the branch above and
        // resets selected to -1. That is why selected is assigned only after the loop.
        selected = idx;
        confirm.active = canSelect(idx);
    }

    private void send() {
        // Checks the index again so that an out-of-range or disallowed index is never sent.
        if (!canSelect(selected)) return;
        // The boolean tells the server whether the menu is in TRANSFORM mode. Closing the
        // container then dismisses this screen.
        ModNetwork.sendToServer(new ImitatorSelectSlotPacket(selected, this.menu.getMode() == ImitatorSlotMenu.Mode.TRANSFORM));
        Minecraft.getInstance().player.closeContainer();
    }

    private boolean canSelect(int idx) {
        if (idx < 0 || idx >= this.menu.getSlots().size()) return false;
        // RECORD accepts any slot, even an empty one. The other modes need a slot with a non-blank
        // name.
        if (this.menu.getMode() == ImitatorSlotMenu.Mode.RECORD) return true;
        String name = this.menu.getSlots().get(idx);
        return name != null && !name.isBlank();
    }

    /**
     * Skips the default screen dimming and draws only the panel background.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partial, int mouseX, int mouseY) {
        // Draws the window background, then a 1 px frame as four edge strips.
        guiGraphics.fillGradient(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, COLOR_FRAME);
        guiGraphics.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, COLOR_FRAME);
        guiGraphics.fill(leftPos, topPos, leftPos + 1, topPos + imageHeight, COLOR_FRAME);
        guiGraphics.fill(leftPos + imageWidth - 1, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_FRAME);

        // Draws the title bar gradient with an accent line beneath it.
        guiGraphics.fillGradient(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT,
                COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
        guiGraphics.fill(leftPos + 1, topPos + HEADER_HEIGHT, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);

        drawPanel(guiGraphics, panelX, panelY, panelW, panelH);

        drawInputField(guiGraphics, this.search, searchX, searchY, searchW, searchH);

        String filter = this.search.getValue().toLowerCase();
        // Counts the matches with the same rule populate uses, so the scrollbar agrees with the
        // rows shown.
        int totalRows = (int) this.menu.getSlots().stream()
                .filter(s -> {
                    String label = (s == null || s.isEmpty()) ? Component.translatable("troverhaul.skill.imitator.slot_empty").getString() : s;
                    return filter.isEmpty() || label.toLowerCase().contains(filter);
                }).count();
        drawScrollBar(guiGraphics, totalRows);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, 8, 6, COLOR_TEXT_PRIMARY);
        // Label coordinates are relative to leftPos and topPos here, so the absolute panel
        // position is shifted back.
        guiGraphics.drawString(this.font, Component.translatable("troverhaul.screen.imitator_slots"),
                panelX - leftPos + PANEL_PADDING, panelY - topPos + 4, COLOR_TEXT_MUTED);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        String filter = this.search.getValue().toLowerCase();
        int totalRows = (int) this.menu.getSlots().stream()
                .filter(s -> {
                    String label = (s == null || s.isEmpty()) ? Component.translatable("troverhaul.skill.imitator.slot_empty").getString() : s;
                    return filter.isEmpty() || label.toLowerCase().contains(filter);
                }).count();
        // When every match fits, scrolling is left to the default handling.
        if (totalRows <= getVisibleRows()) return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        int offRows = totalRows - getVisibleRows();
        // Scrolling up gives a positive delta, which moves the window toward the top. The result
        // is clamped to 0..offRows and then truncated: startIndex 0 with delta 1 stays 0, and 3 -
        // 0.5 becomes 2.
        this.startIndex = (int) Math.max(0, Math.min(this.startIndex - delta, offRows));
        this.scrollOffs = (float) this.startIndex / offRows;
        populate();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Consumes the inventory key so it does not close the screen, for example while the player
        // is typing into the search field.
        if (Minecraft.getInstance().options.keyInventory.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode))) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void onSearchChanged() {
        // A new filter changes which rows match, so the list jumps back to the first match.
        this.startIndex = 0;
        this.scrollOffs = 0;
        populate();
    }

    private int getVisibleRows() {
        // Returns the number of whole rows that fit in the list area, at least one. With the
        // default 190 px height, listAreaH is 80, which gives 4 rows.
        return Math.max(1, Math.max(ROW_HEIGHT, listAreaH) / ROW_HEIGHT);
    }

    private void layoutPanel() {
        this.panelX = this.leftPos + 10;
        this.panelY = this.topPos + HEADER_HEIGHT + PANEL_PADDING;
        this.panelW = this.imageWidth - 20;
        this.panelH = this.imageHeight - HEADER_HEIGHT - 12;

        int searchInnerY = panelY + PANEL_HEADER_HEIGHT + 4;
        this.searchX = panelX + PANEL_PADDING;
        this.searchY = searchInnerY;
        this.searchW = panelW - PANEL_PADDING * 2;
        this.searchH = SEARCH_HEIGHT;

        this.listStartX = panelX + PANEL_PADDING;
        // The list starts below the search box, 6 px under it.
        this.listStartY = searchY + SEARCH_HEIGHT + PANEL_PADDING;

        int confirmW = Math.min(80, Math.max(60, panelW - 12));
        this.confirmX = panelX + panelW - confirmW - PANEL_PADDING;
        // The confirm button is pinned to the panel's bottom-right corner. With panelW 220, it is
        // 80 px wide and starts 134 px into the panel.
        this.confirmY = panelY + panelH - BUTTON_HEIGHT - PANEL_PADDING;

        // The list fills the space between the search box and the confirm button, never less than
        // one row.
        this.listAreaH = Math.max(ROW_HEIGHT, confirmY - listStartY - PANEL_PADDING);
    }

    private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
        stack.fill(x, y, x + w, y + h, COLOR_PANEL);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
        stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
    }

    private void drawInputField(GuiGraphics stack, EditBox field, int fx, int fy, int fw, int fh) {
        if (field == null || !field.visible) return;
        // The frame extends 2 px beyond the borderless EditBox on every side.
        int x = fx - 2;
        int y = fy - 2;
        int w = fw + 4;
        int h = fh + 4;
        stack.fill(x, y, x + w, y + h, COLOR_FIELD_BG);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
    }

    private void drawScrollBar(GuiGraphics stack, int totalRows) {
        if (totalRows <= getVisibleRows()) return;
        // The track sits 10 px in from the panel's right edge, in the gutter that populate's row
        // width leaves free.
        int barX = panelX + panelW - 6 - 4;
        int barY = listStartY;
        int barW = 3;
        int barH = listAreaH;
        stack.fill(barX, barY, barX + barW, barY + barH, COLOR_SCROLL_TRACK);
        int offRows = totalRows - getVisibleRows();
        // Thumb height follows the visible share of rows, with a minimum of 12 px. For example, 10
        // rows with 4 visible and barH 80 give a 32 px thumb, and scrollOffs 0.5 places it 24 px
        // down.
        int thumbH = Math.max(12, (int) (barH * ((float) getVisibleRows() / totalRows)));
        int thumbY = barY + (offRows == 0 ? 0 : (int) ((barH - thumbH) * scrollOffs));
        stack.fill(barX, thumbY, barX + barW, thumbY + thumbH, COLOR_SCROLL_THUMB);
    }

    private String trimToWidth(String text, int width) {
        if (text == null || text.isBlank()) return "";
        String ellipsis = "...";
        // Text that fits is returned unchanged. Otherwise the text is cut to leave room for the
        // ellipsis, so the result still fits within width.
        if (this.font.width(text) <= width) return text;
        int target = Math.max(0, width - this.font.width(ellipsis));
        return this.font.plainSubstrByWidth(text, target) + ellipsis;
    }
}
