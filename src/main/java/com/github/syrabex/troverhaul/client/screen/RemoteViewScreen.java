/*
 * A client-only screen that lists the player's living subordinate mobs, shows a rotating preview
 * of the selected one, and tells the server which mob to watch. init sizes and lays out the
 * panels, then reloadSubordinates fills the list from the client level. The arrow keys (through
 * cycle), row clicks and the list scroll all move the selection or the visible window; setIndex
 * sends the new target's entity id to the server. index, startIndex and scrollOffs are shared
 * state that ensureIndexVisible keeps consistent. Every close path goes through onClose, which
 * sends the end-of-view packet first.
 */
package com.github.syrabex.troverhaul.client.screen;

import com.github.syrabex.troverhaul.network.EndRemoteViewPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.UpdateRemoteViewTargetPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RemoteViewScreen extends Screen {

    /**
     * Preferred panel size; init shrinks it to fit the window, down to at least 200 by 160.
     */
    private static final int UI_WIDTH = 262;
    private static final int UI_HEIGHT = 202;
    private static final int HEADER_HEIGHT = 22;
    private static final int PANEL_HEADER_HEIGHT = 16;
    private static final int PANEL_PADDING = 6;
    private static final int ROW_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 18;
    private static final int LIST_TEXT_GUTTER = 14;
    /**
     * Ability-slot mode value that marks the manipulator skill as set to remote view; checked in
     * matchesRemoteViewSlot.
     */
    private static final int MODE_REMOTE_VIEW = 1;

    // Theme colors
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
    private static final int COLOR_BUTTON = 0xFF202833;
    private static final int COLOR_BUTTON_HOVER = 0xFF2E3948;
    private static final int COLOR_SCROLL_TRACK = 0xFF141A22;
    private static final int COLOR_SCROLL_THUMB = 0xFF2A3442;

    // State
    private final List<Mob> subordinates = new ArrayList<>();
    /**
     * Position in subordinates of the selected mob; stays 0 while the list is empty, so readers
     * check isEmpty before using it.
     */
    private int index;
    /**
     * Entity id to preselect on the first load; later reloads keep the currently selected id
     * instead.
     */
    private final int initialId;

    // Layout
    private int leftPos;
    private int topPos;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    private int controlsX;
    private int controlsY;
    private int controlsW;
    private int controlsH;
    /**
     * Top-left corner of the first list row, shared by rendering and click hit-testing so both use
     * the same row positions.
     */
    private int listStartX;
    private int listStartY;
    /**
     * Close button rectangle, set in layoutPanels and read by both mouseClicked and
     * renderControls.
     */
    private int closeX;
    private int closeY;
    private int closeW;
    private int closeH;

    /**
     * Actual panel size after clamping; the layout uses these rather than UI_WIDTH and UI_HEIGHT.
     */
    private int uiWidth;
    private int uiHeight;

    // UI
    private float scrollOffs; // 0..1
    private int startIndex;   // index of first visible row

    public RemoteViewScreen(int currentId) {
        super(Component.translatable("troverhaul.screen.remote_view.title"));
        this.initialId = currentId;
    }

    @Override
    protected void init() {
        super.init();
        // Example: a 480-wide window gives min(262, max(200, 460)) = 262; a 210-wide window gives
        // max(200, 190) = 200, which can overhang a very small window.
        this.uiWidth = Math.min(UI_WIDTH, Math.max(200, this.width - 20));
        this.uiHeight = Math.min(UI_HEIGHT, Math.max(160, this.height - 20));
        this.leftPos = (this.width - uiWidth) / 2;
        this.topPos = (this.height - uiHeight) / 2;

        layoutPanels();

        // Scroll state is reset before reloading, so ensureIndexVisible then scrolls just far
        // enough to show the selected row.
        this.scrollOffs = 0.0F;
        this.startIndex = 0;
        reloadSubordinates();
    }

    private void cycle(int dir) {
        if (subordinates.isEmpty()) {
            return;
        }
        // Adding size before the modulo keeps the result non-negative when stepping back from the
        // first entry: index 0, dir -1, size 5 gives (0 - 1 + 5) % 5 = 4.
        int next = (index + dir + subordinates.size()) % subordinates.size();
        setIndex(next);
    }

    @Override
    public void render(GuiGraphics stack, int mouseX, int mouseY, float partialTicks) {
        // Semi-transparent black over the whole screen dims the world; the panels are then drawn
        // on top in back-to-front order, and super.render draws any registered widgets last.
        stack.fill(0, 0, width, height, 0xAA000000);
        drawFrame(stack);
        drawPanel(stack, listX, listY, listW, listH);
        drawPanel(stack, previewX, previewY, previewW, previewH);
        drawPanel(stack, controlsX, controlsY, controlsW, controlsH);
        renderList(stack, mouseX, mouseY);
        renderPreview(stack, mouseX, mouseY);
        renderControls(stack, mouseX, mouseY);
        super.render(stack, mouseX, mouseY, partialTicks);
    }

    /**
     * Left empty so the base render does not dim the panels again; render() dims the world behind
     * them first.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen, so the viewed mob keeps
        // updating while the list is open.
        return false;
    }

    @Override
    public void onClose() {
        // The end packet goes out before the base class closes the screen, so the server stops the
        // remote view for Escape, the activation key and the close button alike.
        ModNetwork.sendToServer(new EndRemoteViewPacket());
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_LEFT) {
            cycle(-1);
            return true;
        }
        if (keyCode == InputConstants.KEY_RIGHT) {
            cycle(1);
            return true;
        }

        InputConstants.Key key = InputConstants.getKey(keyCode, scanCode);
        // Pressing the slot key that holds remote view again closes the screen, so the same key
        // toggles the view on and off.
        if (isRemoteViewActivationKey(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        if (keyCode == InputConstants.KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        // The inventory key is reported as handled and does nothing else while this screen is
        // open.
        if (Minecraft.getInstance().options.keyInventory.isActiveAndMatches(key)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private boolean isRemoteViewActivationKey(int keyCode, int scanCode) {
        return matchesRemoteViewSlot(keyCode, scanCode, TensuraKeybinds.ACTIVATE_SLOT_1, 0)
                || matchesRemoteViewSlot(keyCode, scanCode, TensuraKeybinds.ACTIVATE_SLOT_2, 1)
                || matchesRemoteViewSlot(keyCode, scanCode, TensuraKeybinds.ACTIVATE_SLOT_3, 2);
    }

    /**
     * True only when the key matches this slot's keybind and the player's ability slot at that
     * index holds the manipulator skill in remote-view mode; a missing player, ability storage or
     * slot yields false.
     */
    private boolean matchesRemoteViewSlot(int keyCode, int scanCode, KeyMapping mapping, int slot) {
        if (!mapping.matches(keyCode, scanCode)) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }

        IAbility ability = TensuraStorages.getAbilityFrom(mc.player);
        if (ability == null) {
            return false;
        }

        AbilitySlot abilitySlot = ability.getAbilitySlot(slot);
        return abilitySlot != null
                && abilitySlot.getSkill() == SkillRegistry.MANIPULATOR.get()
                && abilitySlot.getMode() == MODE_REMOTE_VIEW;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (inside(mouseX, mouseY, closeX, closeY, closeW, closeH)) {
                this.onClose();
                return true;
            }

            int clicked = getRowIndex(mouseX, mouseY);
            if (clicked != -1) {
                setIndex(clicked);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Scrolling outside the list, or when every row already fits, falls through to the base
        // handler.
        if (!inside(mouseX, mouseY, listX, listY, listW, listH)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }
        int total = subordinates.size();
        if (total <= getVisibleRows()) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }
        int offRows = total - getVisibleRows();
        // A positive delta scrolls up, toward row 0. Example: startIndex 3 and delta 1 give 2; the
        // clamped double is truncated, so 3 - 0.5 also lands on 2.
        startIndex = (int) Mth.clamp(startIndex - delta, 0, offRows);
        // The thumb ratio follows the row offset: with 10 mobs and 5 visible rows, startIndex 2
        // gives 2 / 5 = 0.4.
        scrollOffs = startIndex / (float) offRows;
        return true;
    }

    private void reloadSubordinates() {
        // Remember the current target by entity id rather than by position, because the rebuilt
        // list may be in a different order.
        int targetId = subordinates.isEmpty() ? initialId : subordinates.get(index).getId();
        subordinates.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            // The box spans ±30,000,000 on every axis, so the query covers every living
            // subordinate the client level holds in that range.
            AABB all = new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7);
            for (Mob mob : mc.level.getEntitiesOfClass(Mob.class, all, mob1 ->
                    mob1.isAlive() && SubordinateHelper.isSubordinate(mc.player, mob1))) {
                subordinates.add(mob);
            }
        }

        // find initial or current selection
        index = 0;
        // If the remembered id is gone, the selection falls back to the first entry without
        // sending a packet.
        for (int i = 0; i < subordinates.size(); i++) {
            if (subordinates.get(i).getId() == targetId) {
                index = i;
                break;
            }
        }
        ensureIndexVisible();
    }

    private void setIndex(int newIndex) {
        if (subordinates.isEmpty()) {
            return;
        }
        // Clamping guards against out-of-range row indexes; cycle already wraps its value before
        // calling here.
        index = Mth.clamp(newIndex, 0, subordinates.size() - 1);
        ensureIndexVisible();

        Mob mob = subordinates.get(index);
        // Every selection change, including reselecting the current row, sends the chosen mob's
        // entity id to the server.
        ModNetwork.sendToServer(new UpdateRemoteViewTargetPacket(mob.getId()));
    }

    private void ensureIndexVisible() {
        int visible = getVisibleRows();
        if (index < startIndex) {
            startIndex = index;
        } else if (index >= startIndex + visible) {
            // Scroll so the selected row becomes the bottom visible row. Example: 5 visible rows,
            // startIndex 0 and index 7 give startIndex 3.
            startIndex = Math.max(0, index - visible + 1);
        }
        // Update slider ratio
        int offRows = Math.max(0, subordinates.size() - visible);
        // With 10 mobs and 5 visible rows, startIndex 3 gives scrollOffs 3 / 5 = 0.6.
        scrollOffs = offRows == 0 ? 0.0F : (float) startIndex / offRows;
    }

    private int getVisibleRows() {
        // Row area is the list height minus the panel header, padding and a 2-pixel margin. At
        // full size listH is 136, so (136 - 16 - 6 - 2) / 20 = 5 rows; the result is at least 1.
        int area = listH - PANEL_HEADER_HEIGHT - PANEL_PADDING - 2;
        return Math.max(1, area / ROW_HEIGHT);
    }

    /**
     * Returns the list index of the row under the cursor, or -1 for an empty list, a point outside
     * the list, or a point below the last row.
     */
    private int getRowIndex(double mouseX, double mouseY) {
        if (subordinates.isEmpty()) {
            return -1;
        }
        if (!inside(mouseX, mouseY, listX, listY, listW, listH)) {
            return -1;
        }

        int y = listStartY;
        for (int i = 0; i < getVisibleRows(); i++) {
            int idx = startIndex + i;
            if (idx >= subordinates.size()) {
                break;
            }
            if (inside(mouseX, mouseY, listStartX, y, listW - 12, ROW_HEIGHT)) {
                return idx;
            }
            y += ROW_HEIGHT;
        }
        return -1;
    }

    private void layoutPanels() {
        int innerX = leftPos + 10;
        int innerW = uiWidth - 20;
        int contentY = topPos + HEADER_HEIGHT + 6;
        controlsH = 26;
        controlsX = innerX;
        controlsW = innerW;
        // The controls strip is pinned 6 pixels above the bottom edge; list and preview fill the
        // space between the header and it, at least 42 pixels tall.
        controlsY = topPos + uiHeight - controlsH - 6;
        int contentH = Math.max(42, controlsY - contentY - 6);

        // The list takes half the inner width, kept within 76..112. At full width innerW is 242,
        // so 121 is capped to 112 and the preview gets 242 - 112 - 8 = 122.
        listW = Math.min(112, Math.max(76, innerW / 2));
        listX = innerX;
        listY = contentY;
        listH = contentH;

        previewX = listX + listW + 8;
        previewY = contentY;
        previewW = innerW - listW - 8;
        previewH = contentH;

        listStartX = listX + 6;
        listStartY = listY + PANEL_HEADER_HEIGHT + 4;

        // The close button is 56..70 pixels wide, right-aligned 6 pixels from the controls edge
        // and centred vertically in the strip.
        closeW = Math.min(70, Math.max(56, controlsW - 12));
        closeH = BUTTON_HEIGHT;
        closeY = controlsY + (controlsH - closeH) / 2;
        closeX = controlsX + controlsW - closeW - 6;
    }

    private void drawFrame(GuiGraphics stack) {
        // Frame
        stack.fillGradient(leftPos, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        stack.fill(leftPos, topPos, leftPos + uiWidth, topPos + 1, COLOR_FRAME);
        stack.fill(leftPos, topPos + uiHeight - 1, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos, topPos, leftPos + 1, topPos + uiHeight, COLOR_FRAME);
        stack.fill(leftPos + uiWidth - 1, topPos, leftPos + uiWidth, topPos + uiHeight, COLOR_FRAME);

        // Header
        stack.fillGradient(leftPos + 1, topPos + 1, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
        stack.fill(leftPos + 1, topPos + HEADER_HEIGHT, leftPos + uiWidth - 1, topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);

        stack.drawString(font, this.title, leftPos + 8, topPos + 6, COLOR_TEXT_PRIMARY);
    }

    private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
        stack.fill(x, y, x + w, y + h, COLOR_PANEL);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
        stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT, COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
    }

    private void renderList(GuiGraphics stack, int mouseX, int mouseY) {
        stack.drawString(font, Component.translatable("troverhaul.remote_view.panel.subordinates"), listX + 6, listY + 4, COLOR_TEXT_MUTED);

        if (subordinates.isEmpty()) {
            stack.drawString(font, Component.translatable("troverhaul.remote_view.list.empty"), listX + 6, listY + PANEL_HEADER_HEIGHT + 8, COLOR_TEXT_PRIMARY);
            return;
        }

        int y = listStartY;
        // Rows leave 6 pixels of padding on each side plus 14 pixels for the scroll bar; at full
        // size that is 112 - 26 = 86 pixels.
        int rowW = listW - 12 - 14; // space for scroll bar
        for (int i = 0; i < getVisibleRows(); i++) {
            int idx = startIndex + i;
            if (idx >= subordinates.size()) {
                break;
            }
            boolean hover = inside(mouseX, mouseY, listStartX, y, rowW, ROW_HEIGHT);
            boolean selected = idx == index;
            // A selected row keeps its colour when hovered; hover only highlights unselected rows.
            int color = selected ? COLOR_ROW_SELECTED : (hover ? COLOR_ROW_HOVER : COLOR_ROW);
            stack.fill(listStartX, y, listStartX + rowW, y + ROW_HEIGHT - 1, color);

            Mob mob = subordinates.get(idx);
            // The name gets the row width minus 8 pixels, at least 20, so long names are cut with
            // an ellipsis instead of overflowing.
            String name = trimToWidth(mob.getName().getString(), Math.max(20, rowW - 8));

            stack.drawString(font, name, listStartX + 4, y + 6, COLOR_TEXT_PRIMARY);

            y += ROW_HEIGHT;
        }

        // Scroll bar
        drawScrollBar(stack);
    }

    private void renderPreview(GuiGraphics stack, int mouseX, int mouseY) {
        stack.drawString(font, Component.translatable("troverhaul.remote_view.panel.preview"), previewX + 6, previewY + 4, COLOR_TEXT_MUTED);

        if (subordinates.isEmpty()) {
            return;
        }

        Mob mob = subordinates.get(index);

        int centerX = previewX + previewW / 2;
        // The centre is pushed down by the header height so the model sits below the name and
        // health lines drawn near the top.
        int centerY = previewY + previewH / 2 + PANEL_HEADER_HEIGHT;
        int size = Math.min(previewW, previewH) - 28;
        // Example: min(122, 136) - 28 = 94, clamped to 80; a small window still draws the model at
        // least 32 units tall.
        size = Mth.clamp(size, 32, 80);
        // The model is drawn in a fixed 80-by-100 box around the centre and turns to follow the
        // cursor.
        InventoryScreen.renderEntityInInventoryFollowsMouse(stack, centerX - 40, centerY - 80, centerX + 40, centerY + 20, size, 0.0F, mouseX, mouseY, mob);

        // Name & Health
        int infoY = previewY + PANEL_HEADER_HEIGHT + 6;
        stack.drawString(font, Component.translatable("troverhaul.remote_view.preview.name", mob.getName().getString()), previewX + 6, infoY, COLOR_TEXT_PRIMARY);
        String hp = String.format("%.0f/%.0f", mob.getHealth(), mob.getMaxHealth());
        stack.drawString(font, Component.translatable("troverhaul.remote_view.preview.health", hp), previewX + 6, infoY + 12, COLOR_TEXT_MUTED);

        // Count label
        if (subordinates.size() > 1) {
            // Shown 1-based, so the first of three mobs reads "1 / 3"; hidden when there is only
            // one mob.
            String idx = (index + 1) + " / " + subordinates.size();
            int w = font.width(idx);
            stack.drawString(font, idx, previewX + previewW - 6 - w, infoY, COLOR_TEXT_MUTED);
        }
    }

    private void renderControls(GuiGraphics stack, int mouseX, int mouseY) {
        stack.drawString(font, Component.translatable("troverhaul.remote_view.panel.controls"), controlsX + 6, controlsY + 4, COLOR_TEXT_MUTED);
        drawButton(stack, closeX, closeY, closeW, closeH, Component.translatable("troverhaul.remote_view.controls.close"), mouseX, mouseY, true);
    }

    private void drawButton(GuiGraphics stack, int x, int y, int w, int h, Component label, int mouseX, int mouseY, boolean enabled) {
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, h);
        int fill = hover ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        stack.fill(x, y, x + w, y + h, fill);
        stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
        stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
        stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
        stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);

        int color = enabled ? COLOR_TEXT_PRIMARY : COLOR_TEXT_MUTED;
        // The label is centred in the button; the +1 nudges the text down to balance the font's
        // baseline.
        int textX = x + (w - font.width(label)) / 2;
        int textY = y + (h - font.lineHeight) / 2 + 1;
        stack.drawString(font, label, textX, textY, color);
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Ranges are half-open, so a point on the right or bottom edge belongs to the next
        // rectangle rather than both.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void drawScrollBar(GuiGraphics stack) {
        int total = subordinates.size();
        int visible = getVisibleRows();
        if (total <= visible) {
            return;
        }

        int barX = listX + listW - 6 - 4;
        int barY = listStartY;
        int barW = 3;
        int barH = visible * ROW_HEIGHT;
        stack.fill(barX, barY, barX + barW, barY + barH, COLOR_SCROLL_TRACK);

        int offRows = total - visible;
        // The thumb height is the visible share of the track, at least 12 pixels. Example: 5 of 10
        // rows on a 100-pixel track gives 50; scrollOffs 0.6 puts its top 30 pixels down.
        int thumbH = Math.max(12, (int) (barH * ((float) visible / total)));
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
        // Room for the ellipsis is reserved first, then the text is cut to the remaining width; an
        // empty or blank name yields an empty string.
        int target = Math.max(0, width - font.width(ellipsis));
        return font.plainSubstrByWidth(text, target) + ellipsis;
    }
}
