/*
 * Client screen that shows structure entries from an OpenWorldMapStructuresPacket as a fixed page
 * of eight buttons with a search box. Two fields drive the view: filter and start, the first
 * filtered index shown. visibleEntries rebuilds the filtered list on each call, refreshRows
 * relabels the buttons from it, and teleport resolves a clicked row through the same list. Typing
 * resets start to 0, and the mouse wheel moves start by one entry. A row click sends a
 * WorldMapTeleportPacket with that entry's structure id, dimension, position and the packet's
 * carryNearby flag, then closes.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenWorldMapStructuresPacket;
import com.github.syrabex.troverhaul.network.WorldMapTeleportPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WorldMapStructureScreen extends Screen {
     private static final int UI_WIDTH = 430;
     private static final int UI_HEIGHT = 275;
     /**
      * Number of row buttons, and also the page size that bounds scrolling.
      */
     private static final int VISIBLE_ROWS = 8;
     private static final int COLOR_BG = 0xFF101820;
     private static final int COLOR_FRAME = 0xFF5FA8A6;
     private static final int COLOR_TEXT = 0xFFEAF7F4;
     private static final int COLOR_MUTED = 0xFFA9C8C4;
     private static final int COLOR_ACCENT = 0xFF8FE5DF;

     private final OpenWorldMapStructuresPacket data;
     /**
      * Row buttons in top-to-bottom order; button i shows entry start + i.
      */
     private final List<Button> rows = new ArrayList<>();
     private int left;
     private int top;
     /**
      * Index in the filtered list of the entry shown on the first row; not reset by init.
      */
     private int start;
     /**
      * Kept across re-init because init writes it back into the new search box.
      */
     private String filter = "";
     private EditBox search;

     public WorldMapStructureScreen(OpenWorldMapStructuresPacket data) {
          super(Component.translatable("troverhaul.screen.world_map.title"));
          this.data = data;
     }

     @Override
     protected void init() {
          // Fixed panel size with no clamping, so a window narrower than 430 px gives a negative
          // left.
          this.left = (this.width - UI_WIDTH) / 2;
          this.top = (this.height - UI_HEIGHT) / 2;
          // Emptied so the list holds only the buttons created below in this init.
          rows.clear();
          this.search = addRenderableWidget(new EditBox(this.font, left + 12, top + 36, UI_WIDTH - 24, 20,
               Component.translatable("troverhaul.screen.world_map.search")));
          this.search.setHint(Component.translatable("troverhaul.screen.world_map.search"));
          // Set before the responder is attached, so restoring the old filter does not reset
          // start.
          this.search.setValue(filter);
          this.search.setResponder(value -> {
               filter = value;
               // Back to the first page so start cannot point past a shorter filtered list.
               start = 0;
               refreshRows();
          });
          for (int row = 0; row < VISIBLE_ROWS; row++) {
               // Each button stores only its row number; the target entry is looked up when
               // clicked, so it follows filtering and scrolling.
               final int buttonRow = row;
               Button button = addRenderableWidget(Button.builder(Component.empty(), b -> teleport(buttonRow))
                    .bounds(left + 12, top + 66 + row * 21, UI_WIDTH - 24, 19)
                    .build());
               rows.add(button);
          }
          addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
               .bounds(left + 12, top + UI_HEIGHT - 28, UI_WIDTH - 24, 20)
               .build());
          // Fills the labels immediately rather than waiting for input.
          refreshRows();
     }

     private void teleport(int row) {
          // Uses the same filtered list as refreshRows, so a row sends the entry it is showing.
          List<OpenWorldMapStructuresPacket.StructureEntry> visible = visibleEntries();
          int index = this.start + row;
          if (index < 0 || index >= visible.size()) {
               return;
          }
          OpenWorldMapStructuresPacket.StructureEntry entry = visible.get(index);
          ModNetwork.sendToServer(new WorldMapTeleportPacket(entry.structureId(), entry.dimensionId(), entry.pos(), data.carryNearby()));
          onClose();
     }

     private void refreshRows() {
          List<OpenWorldMapStructuresPacket.StructureEntry> visible = visibleEntries();
          for (int i = 0; i < rows.size(); i++) {
               int index = start + i;
               Button button = rows.get(i);
               // Rows past the end of the filtered list are hidden, disabled and blanked.
               if (index >= visible.size()) {
                    button.visible = false;
                    button.active = false;
                    button.setMessage(Component.empty());
                    continue;
               }
               OpenWorldMapStructuresPacket.StructureEntry entry = visible.get(index);
               button.visible = true;
               button.active = true;
               // A negative distance shows the dimension id instead; otherwise it is rounded to
               // metres, so 1234.6 shows as "1235 m".
               String distance = entry.distance() < 0 ? entry.dimensionId() : Math.round(entry.distance()) + " m";
               String label = entry.name() + "  |  " + distance + "  |  " + entry.pos().getX() + ", " + entry.pos().getY() + ", " + entry.pos().getZ();
               // 430 - 24 - 18 = 388 px for label text inside the button.
               int max = UI_WIDTH - 24 - 18;
               if (font.width(label) > max) {
                    label = font.plainSubstrByWidth(label, max - font.width("...")) + "...";
               }
               button.setMessage(Component.literal(label));
          }
     }

     private List<OpenWorldMapStructuresPacket.StructureEntry> visibleEntries() {
          // Matching is trimmed and case-insensitive; Locale.ROOT keeps lowercasing independent of
          // the default locale.
          String needle = this.filter == null ? "" : this.filter.trim().toLowerCase(Locale.ROOT);
          if (needle.isEmpty()) {
               // With no filter, the packet's own list is returned unfiltered.
               return data.entries();
          }
          return data.entries().stream()
               .filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.structureId().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.dimensionId().toLowerCase(Locale.ROOT).contains(needle))
               .toList();
     }

     @Override
     public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
          // Last start that still fills every row; 20 entries give 12, and 5 entries give 0.
          int max = Math.max(0, visibleEntries().size() - VISIBLE_ROWS);
          // Negative scrollY moves forward one entry, positive moves back one, and zero leaves
          // start unchanged.
          if (scrollY < 0) {
               start = Math.min(max, start + 1);
          } else if (scrollY > 0) {
               start = Math.max(0, start - 1);
          }
          refreshRows();
          // Every scroll event is consumed wherever the pointer is.
          return true;
     }

     @Override
     public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
     }

     @Override
     public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
          // Solid background and 1 px border drawn before widgets, which super.render paints on
          // top.
          graphics.fill(left, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_BG);
          graphics.fill(left, top, left + UI_WIDTH, top + 1, COLOR_FRAME);
          graphics.fill(left, top + UI_HEIGHT - 1, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
          graphics.fill(left, top, left + 1, top + UI_HEIGHT, COLOR_FRAME);
          graphics.fill(left + UI_WIDTH - 1, top, left + UI_WIDTH, top + UI_HEIGHT, COLOR_FRAME);
          graphics.drawString(this.font, this.title, left + 8, top + 8, COLOR_TEXT);
          // An empty list shows the empty message in red; otherwise the carry message names
          // carryName when carryNearby is set, else a general hint.
          Component hint = data.entries().isEmpty()
               ? Component.translatable("troverhaul.screen.world_map.empty")
               : data.carryNearby()
                    ? Component.translatable("troverhaul.screen.world_map.carry", data.carryName())
                    : Component.translatable("troverhaul.screen.world_map.hint");
          graphics.drawString(this.font, hint, left + 12, top + 24, data.entries().isEmpty() ? 0xFFFF7777 : COLOR_MUTED);
          // Shows start + 1 over the filtered count, with the count floored at 1 so an empty list
          // reads "1/1".
          graphics.drawString(this.font, Component.literal((start + 1) + "/" + Math.max(1, visibleEntries().size())),
               left + UI_WIDTH - 52, top + UI_HEIGHT - 42, COLOR_ACCENT);
          super.render(graphics, mouseX, mouseY, partialTick);
     }

     @Override
     public boolean isPauseScreen() {
          // Returning false keeps a single-player game running while the screen is open.
          return false;
     }
}
