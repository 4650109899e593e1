/*
 * Client screen that lets the player pick one entry from the menu's id-to-name map and send it to
 * the server together with the menu's mode. init sizes and lays out the window and copies the map
 * into allSubs. populateList then builds checkboxes only for the filtered rows that fit, starting
 * at startIndex. Typing in the search box, scrolling and re-running init all rebuild the rows
 * through populateList, and selectedId keeps the choice across rebuilds. Checking a box unchecks
 * the others and enables Confirm, which sends the packet and closes the container.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.SelectSubordinatePacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
public class ManipulatorSelectScreen extends AbstractContainerScreen<ManipulatorSelectMenu> {

    /**
     * Holds only the checkboxes currently on screen, so populateList can remove exactly these
     * widgets before building new ones.
     */
    private final List<Checkbox> boxes = new ArrayList<>();
    /**
     * Unfiltered copy of the menu's entries, refilled on each init; filtering and scrolling always
     * start from this list.
     */
    private final List<Map.Entry<Integer, String>> allSubs = new ArrayList<>();
    private Button confirm;
    private EditBox search;
    
    /**
     * Id of the chosen entry, or -1 when nothing is chosen; it persists while rows are rebuilt so
     * a checked row stays checked.
     */
    private int selectedId = -1;
    /**
     * Scroll position as a fraction from 0 to 1, used only to place the scrollbar thumb.
     */
    private float scrollOffs;
    /**
     * Index into the filtered list of the first row shown.
     */
    private int startIndex;

    private static final int UI_WIDTH = 240;
    private static final int UI_HEIGHT = 200;
    private static final int HEADER_HEIGHT = 22;
    private static final int PANEL_HEADER_HEIGHT = 16;

    private static final int PANEL_PADDING = 6;
    private static final int ROW_HEIGHT = 22;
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
     * Absolute screen coordinates filled in by layoutPanel; each one depends on leftPos and
     * topPos, so they are valid only after super.init.
     */
    private int panelX, panelY, panelW, panelH;
    private int listStartX, listStartY, listAreaH;
    private int searchX, searchY, searchW, searchH;
    private int confirmX, confirmY;

    public ManipulatorSelectScreen(ManipulatorSelectMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = UI_WIDTH;
        this.imageHeight = UI_HEIGHT;
    }

    @Override
    protected void init() {
        // Clamps the window to the screen before super.init centres it, e.g. a screen width of 190
        // gives max(180, 170) = 180, below the 240 cap.
        this.imageWidth = Math.min(UI_WIDTH, Math.max(180, this.width - 20));
        this.imageHeight = Math.min(UI_HEIGHT, Math.max(160, this.height - 20));
        super.init();
        // Must run after super.init because the layout is built from leftPos and topPos.
        layoutPanel();

        // The search box has to exist before populateList runs, because populateList reads its
        // text.
        search = new EditBox(font, searchX, searchY, searchW, searchH,
                Component.translatable("troverhaul.manipulator.search"));
        search.setResponder(this::onSearchChanged);
        search.setBordered(false);
        search.setTextColor(COLOR_TEXT_PRIMARY);
        addRenderableWidget(search);

        allSubs.clear();
        allSubs.addAll(menu.getSubs().entrySet());
        scrollOffs = 0.0F;
        startIndex = 0;
        populateList();

        // This width expression must match confirmW in layoutPanel, or the button would not line
        // up with confirmX.
        confirm = Button.builder(Component.translatable("gui.confirm"), b -> send())
                .bounds(confirmX, confirmY, Math.min(80, Math.max(60, panelW - 12)), BUTTON_HEIGHT).build();
        confirm.active = false;
        addRenderableWidget(confirm);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Custom gradient handled in renderBg to sit behind widgets.
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    private void populateList() {
        for (Checkbox cbExisting : boxes) {
            removeWidget(cbExisting);
        }
        boxes.clear();
        int x = listStartX;
        int y = listStartY;

        // Matching is a case-insensitive substring test, and an empty filter keeps every entry.
        String filter = search.getValue().toLowerCase();
        List<Map.Entry<Integer, String>> filtered = new ArrayList<>();
        for (Map.Entry<Integer, String> e : allSubs) {
            if (!filter.isEmpty() && !e.getValue().toLowerCase().contains(filter)) continue;
            filtered.add(e);
        }

        // Pulls startIndex back when the list shrinks, e.g. 10 matches with 4 visible rows give
        // maxStart 6, so a startIndex of 8 becomes 6 and scrollOffs becomes 6 / 6 = 1.0.
        int maxStart = Math.max(0, filtered.size() - getVisibleRows());
        if (startIndex > maxStart) {
            startIndex = maxStart;
        }
        int offRows = getOffscreenRows(filtered.size());
        scrollOffs = offRows == 0 ? 0.0F : (float) startIndex / (float) offRows;

        int endIndex = Math.min(startIndex + getVisibleRows(), filtered.size());
        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<Integer, String> e = filtered.get(i);
            int id = e.getKey();
            // For a panel width of 220 the row is 220 - 12 - 14 = 194 px wide, and its label is
            // trimmed to 170 px.
            int rowWidth = panelW - PANEL_PADDING * 2 - LIST_TEXT_GUTTER;
            Component rowLabel = Component.literal(trimToWidth(e.getValue(), Math.max(20, rowWidth - 24)));
            // The id is captured per row so the callback reports the entry's key rather than its
            // position in the list.
            Checkbox cb = Checkbox.builder(rowLabel, font)
                    .pos(x, y)
                    .maxWidth(rowWidth)
                    .selected(selectedId == id)
                    .onValueChange((checkbox, selected) -> onSelect(id, checkbox))
                    .build();
            addRenderableWidget(cb);
            boxes.add(cb);
            y += ROW_HEIGHT;
        }
    }

    private void onSelect(int id, Checkbox cb) {
        if (!cb.selected()) {
            selectedId = -1;
            confirm.active = false;
            return;
        }
        // Calling onPress on another checked box toggles it and fires its own onSelect with
        // selected false, which clears selectedId and disables Confirm. For that reason both are
        // set only after this loop.
        for (Checkbox other : boxes) {
            if (other != cb && other.selected()) {
                other.onPress();
            }
        }
        selectedId = id;
        confirm.active = true;
    }

    private void send() {
        if (selectedId == -1) {
            return;
        }
        // Sends the id together with the menu's mode, then closes the container locally.
        ModNetwork.sendToServer(new SelectSubordinatePacket(selectedId, menu.getMode()));
        Minecraft.getInstance().player.closeContainer();
    }

    private void onSearchChanged(String newText) {
        startIndex = 0;
        scrollOffs = 0.0F;
        populateList();
    }

    private boolean isScrollBarActive(int total) {
        return total > getVisibleRows();
    }

    private int getOffscreenRows(int total) {
        return total - getVisibleRows();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        String filter = search.getValue().toLowerCase();
        // Counts matches with the same filter as populateList, so the scroll range agrees with the
        // rows that are drawn.
        int totalRows = (int) allSubs.stream().filter(e -> filter.isEmpty() || e.getValue().toLowerCase().contains(filter)).count();
        if (!isScrollBarActive(totalRows)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }
        int offRows = getOffscreenRows(totalRows);
        // A positive delta moves up the list, and the clamped double is truncated, e.g. startIndex
        // 3 with delta 0.5 gives 2, and with delta -1 gives 4 unless offRows is smaller.
        startIndex = (int) Math.max(0.0, Math.min(startIndex - delta, offRows));
        scrollOffs = (float) startIndex / offRows;
        populateList();
        return true;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partial, int mouseX, int mouseY) {
        guiGraphics.fillGradient(leftPos, topPos,
                leftPos + imageWidth, topPos + imageHeight,
                COLOR_BG_TOP, COLOR_BG_BOTTOM);
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, COLOR_FRAME);
        guiGraphics.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, COLOR_FRAME);
        guiGraphics.fill(leftPos, topPos, leftPos + 1, topPos + imageHeight, COLOR_FRAME);
        guiGraphics.fill(leftPos + imageWidth - 1, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_FRAME);

        // Header band across the top of the window, with a 1 px accent line drawn beneath it.
        guiGraphics.fillGradient(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT,
                COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
        guiGraphics.fill(leftPos + 1, topPos + HEADER_HEIGHT, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);

        drawPanel(guiGraphics, panelX, panelY, panelW, panelH);

        drawInputField(guiGraphics, search, searchX, searchY, searchW, searchH);

        // Draw scrollbar track and thumb.
        String filter = search.getValue().toLowerCase();
        int totalRows = (int) allSubs.stream().filter(e -> filter.isEmpty() || e.getValue().toLowerCase().contains(filter)).count();
        drawScrollBar(guiGraphics, totalRows);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title sits in the header area above the panel.
        guiGraphics.drawString(font, title, 8, 6, COLOR_TEXT_PRIMARY);
        // Subordinate panel section label.
        guiGraphics.drawString(font, Component.translatable("troverhaul.manipulator.transmit.panel.targets"),
                panelX - leftPos + PANEL_PADDING, panelY - topPos + 4, COLOR_TEXT_MUTED);
    }

    private int getVisibleRows() {
        // Divides the list area into whole rows and never returns less than 1, e.g. a 90 px area
        // gives 4 rows.
        int rowSpace = Math.max(ROW_HEIGHT, listAreaH);
        return Math.max(1, rowSpace / ROW_HEIGHT);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Consumes the inventory key so that typing its letter into the search box does not close
        // the screen.
        if (Minecraft.getInstance().options.keyInventory.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode))) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void layoutPanel() {
        panelX = leftPos + 10;
        panelY = topPos + HEADER_HEIGHT + PANEL_PADDING;
        panelW = imageWidth - 20;
        // With the full 200 px height the panel is 200 - 22 - 12 = 166 px tall. The search box
        // starts 20 px below the panel top and the list 44 px below it, Confirm sits at 140, so
        // the list area is 140 - 44 - 6 = 90 px.
        panelH = imageHeight - HEADER_HEIGHT - PANEL_PADDING * 2;

        searchX = panelX + PANEL_PADDING;
        searchY = panelY + PANEL_HEADER_HEIGHT + 4;
        searchW = panelW - PANEL_PADDING * 2;
        searchH = SEARCH_HEIGHT;

        listStartX = panelX + PANEL_PADDING;
        listStartY = searchY + searchH + PANEL_PADDING;

        int confirmW = Math.min(80, Math.max(60, panelW - 12));
        confirmX = panelX + panelW - confirmW - PANEL_PADDING;
        confirmY = panelY + panelH - BUTTON_HEIGHT - PANEL_PADDING;
        listAreaH = Math.max(ROW_HEIGHT, confirmY - listStartY - PANEL_PADDING);
    }

    private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
        stack.fill(x, y, x + w, y + h, COLOR_PANEL);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
        stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT,
                COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
    }

    private void drawInputField(GuiGraphics stack, EditBox field, int fx, int fy, int fw, int fh) {
        // The search box is created without a border, so this draws its background and frame 2 px
        // outside its bounds.
        if (field == null || !field.visible) {
            return;
        }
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
        if (totalRows <= getVisibleRows()) {
            return;
        }
        // A 3 px track inside the panel's right padding that spans the list area.
        int barX = panelX + panelW - PANEL_PADDING - 4;
        int barY = listStartY;
        int barW = 3;
        int barH = listAreaH;
        stack.fill(barX, barY, barX + barW, barY + barH, COLOR_SCROLL_TRACK);

        int offRows = getOffscreenRows(totalRows);
        // The thumb's length is proportional to the visible share, with a minimum of 12 px, e.g. 4
        // of 10 rows on a 90 px track gives 36 px. At scrollOffs 0.5 it sits (90 - 36) * 0.5 = 27
        // px down.
        int thumbH = Math.max(12, (int) (barH * ((float) getVisibleRows() / totalRows)));
        int thumbY = barY + (offRows == 0 ? 0 : (int) ((barH - thumbH) * scrollOffs));
        stack.fill(barX, thumbY, barX + barW, thumbY + thumbH, COLOR_SCROLL_THUMB);
    }

    private String trimToWidth(String text, int width) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String ellipsis = "...";
        if (font.width(text) <= width) {
            return text;
        }
        // Reserves room for the ellipsis, then cuts the text to whatever fits in the rest.
        int target = Math.max(0, width - font.width(ellipsis));
        return font.plainSubstrByWidth(text, target) + ellipsis;
    }
}
