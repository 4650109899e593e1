/*
 * Client screen that lists the portfolio slots sent in an OpenPortfolioScreenPacket and lets the
 * player pick one. init builds a centered panel and fills a scrolling selection list with one row
 * per slot. It preselects the slot flagged as selected, then adds Select and Cancel buttons.
 * Clicking a row goes through the list's setSelected override back into the screen's selected
 * index, which enables Select. Select sends a SelectPortfolioSlotPacket with the chosen slot's own
 * index and closes the screen.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenPortfolioScreenPacket;
import com.github.syrabex.troverhaul.network.SelectPortfolioSlotPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PortfolioScreen extends Screen {
     /**
      * Upper bound only; layout() clamps the real panel width between 250 and this value.
      */
     private static final int UI_WIDTH = 330;
     private static final int UI_HEIGHT = 235;
     private static final int HEADER_HEIGHT = 24;
     private static final int ROW_HEIGHT = 25;
     private static final int BUTTON_HEIGHT = 20;

     private static final int COLOR_BG_TOP = 0xFF0C1117;
     private static final int COLOR_BG_BOTTOM = 0xFF171E27;
     private static final int COLOR_FRAME = 0xFF303A48;
     private static final int COLOR_PANEL = 0xFF1C2530;
     private static final int COLOR_HEADER_TOP = 0xFF263445;
     private static final int COLOR_HEADER_BOTTOM = 0xFF202B39;
     private static final int COLOR_ACCENT = 0xFF63B4D1;
     private static final int COLOR_TEXT = 0xFFE8F0F6;
     private static final int COLOR_MUTED = 0xFFAAB5C0;
     private static final int COLOR_ROW = 0xFF222D3A;
     private static final int COLOR_ROW_HOVER = 0xFF2E3B4D;
     private static final int COLOR_ROW_SELECTED = 0xFF35566A;

     /**
      * Slot data from the packet; read for building rows and again when Select resolves the slot
      * to send.
      */
     private final OpenPortfolioScreenPacket data;
     private SlotList slotList;
     private Button selectButton;
     /**
      * Position in data.slots(), not the slot's own index(); -1 means no choice yet and keeps
      * Select disabled.
      */
     private int selected = -1;
     /**
      * left, top, uiWidth and uiHeight are recomputed by layout() on every init and shared by
      * init, render and drawFrame.
      */
     private int left;
     private int top;
     private int uiWidth;
     private int uiHeight;

     public PortfolioScreen(OpenPortfolioScreenPacket data) {
          super(Component.translatable("troverhaul.screen.portfolio.title"));
          this.data = data;
     }

     @Override
     protected void init() {
          // Must run first, because every bound below is derived from the fields it sets.
          layout();
          int listX = left + 12;
          int listY = top + HEADER_HEIGHT + 22;
          int listW = uiWidth - 24;
          // Reserves the header plus 22 px above and the button strip below; at full height 235 -
          // 24 - 62 = 149 px, which fits five whole 25 px rows.
          int listH = uiHeight - HEADER_HEIGHT - 62;
          slotList = new SlotList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
          slotList.setX(listX);
          for (int i = 0; i < data.slots().size(); i++) {
               OpenPortfolioScreenPacket.PortfolioSlot slot = data.slots().get(i);
               SlotEntry entry = new SlotEntry(i, slot);
               this.slotList.children().add(entry);
               // If several slots are flagged, each one overwrites selected, so the last flagged
               // slot wins.
               if (slot.selected()) {
                    this.selected = i;
                    this.slotList.setSelected(entry);
               }
          }
          addRenderableWidget(this.slotList);

          int buttonY = top + uiHeight - 30;
          // Two equal buttons with a 12 px margin and a 6 px gap; at width 330, (330 - 30) / 2 =
          // 150, so Select starts at left + 12 and Cancel at left + 168.
          int buttonW = (uiWidth - 30) / 2;
          this.selectButton = Button.builder(Component.translatable("troverhaul.common.select"), b -> select())
               .bounds(left + 12, buttonY, buttonW, BUTTON_HEIGHT)
               .build();
          this.selectButton.active = this.selected >= 0;
          addRenderableWidget(this.selectButton);
          addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
               .bounds(left + 18 + buttonW, buttonY, buttonW, BUTTON_HEIGHT)
               .build());
     }

     @Override
     public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
          drawFrame(graphics);
          graphics.drawString(this.font, this.title, left + 8, top + 8, COLOR_TEXT);
          graphics.drawString(this.font, Component.translatable("troverhaul.screen.portfolio.header"), left + 14, top + HEADER_HEIGHT + 8, COLOR_MUTED);
          // Runs after the frame and header text so the list and buttons paint over the panel.
          super.render(graphics, mouseX, mouseY, partialTick);
     }

     /**
      * Draws nothing, so the area outside the panel is not darkened or blurred.
      */
     @Override
     public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
     }

     /**
      * Returning false keeps a single-player game running while the screen is open.
      */
     @Override
     public boolean isPauseScreen() {
          return false;
     }

     private void select() {
          // Guards against no choice and against an index past the end of the slot list.
          if (this.selected < 0 || this.selected >= data.slots().size()) {
               return;
          }
          // Sends the slot's own index(), which can differ from its row position held in selected.
          ModNetwork.sendToServer(new SelectPortfolioSlotPacket(data.slots().get(this.selected).index()));
          // Closes by clearing the screen directly; onClose is not called on this path.
          Minecraft.getInstance().setScreen(null);
     }

     /**
      * Reached through SlotList.setSelected; the null check covers the call made from init before
      * the button exists.
      */
     private void setSelected(int selected) {
          this.selected = selected;
          if (this.selectButton != null) {
               this.selectButton.active = selected >= 0;
          }
     }

     private void layout() {
          // width - 20 clamped into [250, 330]; a 300 px window gives 280, and a 200 px window
          // gives 250, so left becomes -25 and the panel overhangs.
          this.uiWidth = Math.min(UI_WIDTH, Math.max(250, this.width - 20));
          this.uiHeight = Math.min(UI_HEIGHT, Math.max(175, this.height - 20));
          this.left = (this.width - uiWidth) / 2;
          this.top = (this.height - uiHeight) / 2;
     }

     private void drawFrame(GuiGraphics graphics) {
          // Paints the background gradient, then the four 1 px border lines, the header gradient,
          // the accent line under the header and the list panel.
          graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
          graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
          graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
          graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
          graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
          graphics.fillGradient(left + 1, top + 1, left + uiWidth - 1, top + HEADER_HEIGHT, COLOR_HEADER_TOP, COLOR_HEADER_BOTTOM);
          graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
          // The panel runs from 18 px below the header to 36 px above the bottom, so it surrounds
          // the list bounds set in init with margins.
          graphics.fill(left + 10, top + HEADER_HEIGHT + 18, left + uiWidth - 10, top + uiHeight - 36, COLOR_PANEL);
     }

     /**
      * List that narrows its rows, moves the scrollbar inside its own width and forwards every
      * non-null selection to the screen.
      */
     private class SlotList extends ObjectSelectionList<SlotEntry> {
          SlotList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
               super(minecraft, width, height, y, rowHeight);
          }

          @Override
          protected int getScrollbarPosition() {
               // Places the scrollbar 6 px in from the list's right edge rather than the default
               // position.
               return getX() + width - 6;
          }

          @Override
          public int getRowWidth() {
               // Row width is the list width less 10 px, never below 20.
               return Math.max(20, width - 10);
          }

          @Override
          public void setSelected(SlotEntry entry) {
               super.setSelected(entry);
               // Clearing the selection with null leaves the screen's index unchanged.
               if (entry != null) {
                    PortfolioScreen.this.setSelected(entry.index);
               }
          }
     }

     /**
      * One row per slot; index is the row's position in data.slots() and is what the screen stores
      * on selection.
      */
     private class SlotEntry extends ObjectSelectionList.Entry<SlotEntry> {
          private final int index;
          private final OpenPortfolioScreenPacket.PortfolioSlot slot;

          SlotEntry(int index, OpenPortfolioScreenPacket.PortfolioSlot slot) {
               this.index = index;
               this.slot = slot;
          }

          @Override
          public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
               // The selected colour takes precedence over the hover colour, which takes
               // precedence over the plain row colour.
               boolean selectedRow = PortfolioScreen.this.slotList.getSelected() == this;
               int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
               graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
               // A blank name is replaced with a translated placeholder.
               String name = this.slot.name().isBlank() ? Component.translatable("troverhaul.skill.portfolio.slot_empty_name").getString() : this.slot.name();
               // Stats appear only when typeId is non-blank; for example ep 40 and cost 12 give "
               // EP 40  Cost 12".
               String detail = this.slot.typeId().isBlank() ? "" : "  EP " + this.slot.ep() + "  Cost " + this.slot.summonCost();
               // Shows index() + 1, so slot 0 is labelled "[1]".
               String text = "[" + (this.slot.index() + 1) + "] " + name + detail;
               // Text wider than the row less 10 px is cut short enough to leave room for "..."
               // within that width.
               String shown = PortfolioScreen.this.font.width(text) > entryWidth - 10
                    ? PortfolioScreen.this.font.plainSubstrByWidth(text, entryWidth - 10 - PortfolioScreen.this.font.width("...")) + "..."
                    : text;
               graphics.drawString(PortfolioScreen.this.font, shown, x + 6, y + 8, COLOR_TEXT);
          }

          @Override
          public boolean mouseClicked(double mouseX, double mouseY, int button) {
               // Any mouse button selects the row, and returning true consumes the click.
               PortfolioScreen.this.slotList.setSelected(this);
               return true;
          }

          @Override
          public Component getNarration() {
               // Narration uses the raw name, not the placeholder shown for a blank name.
               return Component.literal(this.slot.name());
          }
     }
}
