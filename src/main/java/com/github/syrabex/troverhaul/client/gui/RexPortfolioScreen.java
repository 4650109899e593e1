/*
 * Client screen that lists the slots sent in an OpenRexPortfolioScreenPacket and offers four slot
 * actions plus Cancel. init lays out a centered panel, fills a selection list with one row per
 * slot and preselects the flagged slot. It then builds the action buttons through actionButton and
 * finally calls updateButtons. Each row click passes through SlotList.setSelected to the screen's
 * setSelected, which recomputes button states. Select and Record need any selection, while Summon
 * and Clear also need a non-blank typeId on the chosen slot. Every action sends a
 * RexPortfolioActionPacket with the action and the slot's own index, then closes the screen.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenRexPortfolioScreenPacket;
import com.github.syrabex.troverhaul.network.RexPortfolioActionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RexPortfolioScreen extends Screen {
     /**
      * Upper bound only; layout() clamps the panel width between 300 and this value.
      */
     private static final int UI_WIDTH = 380;
     private static final int UI_HEIGHT = 250;
     private static final int HEADER_HEIGHT = 24;
     private static final int ROW_HEIGHT = 25;
     private static final int BUTTON_HEIGHT = 20;

     private static final int COLOR_BG_TOP = 0xFF100D16;
     private static final int COLOR_BG_BOTTOM = 0xFF211729;
     private static final int COLOR_FRAME = 0xFF8D6FCC;
     private static final int COLOR_PANEL = 0xFF251C31;
     private static final int COLOR_HEADER_TOP = 0xFF3C2B55;
     private static final int COLOR_HEADER_BOTTOM = 0xFF2D223F;
     private static final int COLOR_ACCENT = 0xFFD7B75A;
     private static final int COLOR_TEXT = 0xFFF4EDFF;
     private static final int COLOR_MUTED = 0xFFC5B9D9;
     private static final int COLOR_ROW = 0xFF302541;
     private static final int COLOR_ROW_HOVER = 0xFF403255;
     private static final int COLOR_ROW_SELECTED = 0xFF5B4675;

     /**
      * Slot data from the packet; read for rows, for button enablement and for the index each
      * action sends.
      */
     private final OpenRexPortfolioScreenPacket data;
     private SlotList slotList;
     private Button selectButton;
     /**
      * Kept so updateButtons can toggle them; all stay null until init builds them.
      */
     private Button recordButton;
     private Button summonButton;
     private Button clearButton;
     /**
      * Position in data.slots(), not the slot's own index(); -1 means nothing chosen.
      */
     private int selected = -1;
     private int left;
     private int top;
     private int uiWidth;
     private int uiHeight;

     public RexPortfolioScreen(OpenRexPortfolioScreenPacket data) {
          super(Component.translatable("troverhaul.screen.rex_portfolio.title"));
          this.data = data;
     }

     @Override
     protected void init() {
          layout();
          int listX = left + 12;
          int listY = top + HEADER_HEIGHT + 22;
          int listW = uiWidth - 24;
          // 72 px leaves room below the list for the button strip; at full height 250 - 24 - 72 =
          // 154 px, which fits six whole 25 px rows.
          int listH = uiHeight - HEADER_HEIGHT - 72;
          slotList = new SlotList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
          slotList.setX(listX);
          for (int i = 0; i < data.slots().size(); i++) {
               OpenRexPortfolioScreenPacket.RexSlot slot = data.slots().get(i);
               SlotEntry entry = new SlotEntry(i, slot);
               slotList.children().add(entry);
               if (slot.selected()) {
                    selected = i;
                    // This triggers the screen's setSelected and updateButtons while every button
                    // is still null, which is why updateButtons null-checks them.
                    slotList.setSelected(entry);
               }
          }
          addRenderableWidget(slotList);

          int buttonY = top + uiHeight - 34;
          // Five equal buttons starting at left + 12 and stepping by buttonW + 6; at width 380,
          // buttonW = 64 and the buttons start at offsets 12, 82, 152, 222 and 292.
          int buttonW = (uiWidth - 60) / 5;
          selectButton = actionButton("troverhaul.common.select", RexPortfolioActionPacket.Action.SELECT, left + 12, buttonY, buttonW);
          recordButton = actionButton("troverhaul.screen.rex_portfolio.record", RexPortfolioActionPacket.Action.RECORD, left + 18 + buttonW, buttonY, buttonW);
          summonButton = actionButton("troverhaul.screen.rex_portfolio.summon", RexPortfolioActionPacket.Action.SUMMON, left + 24 + buttonW * 2, buttonY, buttonW);
          clearButton = actionButton("troverhaul.screen.rex_portfolio.clear", RexPortfolioActionPacket.Action.CLEAR, left + 30 + buttonW * 3, buttonY, buttonW);
          addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
               .bounds(left + 36 + buttonW * 4, buttonY, buttonW, BUTTON_HEIGHT)
               .build());
          // Runs once all four action buttons exist, so a preselected slot gets correct
          // enablement.
          updateButtons();
     }

     @Override
     public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
          drawFrame(graphics);
          graphics.drawString(font, title, left + 8, top + 8, COLOR_TEXT);
          graphics.drawString(font, Component.translatable("troverhaul.screen.rex_portfolio.header"), left + 14, top + HEADER_HEIGHT + 8, COLOR_MUTED);
          // Runs after the frame and header text so widgets paint over the panel.
          super.render(graphics, mouseX, mouseY, partialTick);
     }

     @Override
     public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
     }

     @Override
     public boolean isPauseScreen() {
          // Returning false keeps a single-player game running while the screen is open.
          return false;
     }

     /**
      * Builds and registers a button that sends the given action when pressed, and returns it so
      * updateButtons can toggle it.
      */
     private Button actionButton(String key, RexPortfolioActionPacket.Action action, int x, int y, int width) {
          Button button = Button.builder(Component.translatable(key), b -> send(action)).bounds(x, y, width, BUTTON_HEIGHT).build();
          addRenderableWidget(button);
          return button;
     }

     private void send(RexPortfolioActionPacket.Action action) {
          // No packet is sent without a valid row position, even if a disabled button were somehow
          // pressed.
          if (selected < 0 || selected >= data.slots().size()) {
               return;
          }
          // Sends the slot's own index(), which can differ from its row position held in selected.
          ModNetwork.sendToServer(new RexPortfolioActionPacket(action, data.slots().get(selected).index()));
          // Clears the screen directly after sending; onClose is not called on this path.
          Minecraft.getInstance().setScreen(null);
     }

     private void setSelected(int selected) {
          this.selected = selected;
          updateButtons();
     }

     /**
      * For example, choosing a slot with a blank typeId enables Select and Record but leaves
      * Summon and Clear disabled; with no choice all four are disabled.
      */
     private void updateButtons() {
          boolean hasSelection = selected >= 0 && selected < data.slots().size();
          boolean hasRecord = hasSelection && !data.slots().get(selected).typeId().isBlank();
          if (selectButton != null) selectButton.active = hasSelection;
          if (recordButton != null) recordButton.active = hasSelection;
          if (summonButton != null) summonButton.active = hasRecord;
          if (clearButton != null) clearButton.active = hasRecord;
     }

     private void layout() {
          // width - 20 clamped into [300, 380]; a 250 px window gives 300, so left becomes -25 and
          // the panel overhangs.
          uiWidth = Math.min(UI_WIDTH, Math.max(300, width - 20));
          uiHeight = Math.min(UI_HEIGHT, Math.max(190, height - 20));
          left = (width - uiWidth) / 2;
          top = (height - uiHeight) / 2;
     }

     private void drawFrame(GuiGraphics graphics) {
          // Same frame as the other portfolio screen, using this screen's colours.
          graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
          graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
          graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
          graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
          graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
          graphics.fillGradient(left + 1, top + 1, left + uiWidth - 1, top + HEADER_HEIGHT, COLOR_HEADER_TOP, COLOR_HEADER_BOTTOM);
          graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
          // Panel ends 40 px above the bottom, 4 px higher than the plain portfolio screen,
          // matching the taller button strip.
          graphics.fill(left + 10, top + HEADER_HEIGHT + 18, left + uiWidth - 10, top + uiHeight - 40, COLOR_PANEL);
     }

     /**
      * Same list behaviour as the plain portfolio screen, but forwarding selection to this screen
      * so button states update.
      */
     private class SlotList extends ObjectSelectionList<SlotEntry> {
          SlotList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
               super(minecraft, width, height, y, rowHeight);
          }

          @Override
          protected int getScrollbarPosition() {
               return getX() + width - 6;
          }

          @Override
          public int getRowWidth() {
               return Math.max(20, width - 10);
          }

          @Override
          public void setSelected(SlotEntry entry) {
               super.setSelected(entry);
               // Clearing the selection with null leaves the screen's index and buttons unchanged.
               if (entry != null) {
                    RexPortfolioScreen.this.setSelected(entry.index);
               }
          }
     }

     /**
      * One row per slot; index is its position in data.slots().
      */
     private class SlotEntry extends ObjectSelectionList.Entry<SlotEntry> {
          private final int index;
          private final OpenRexPortfolioScreenPacket.RexSlot slot;

          SlotEntry(int index, OpenRexPortfolioScreenPacket.RexSlot slot) {
               this.index = index;
               this.slot = slot;
          }

          @Override
          public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
               // The selected colour takes precedence over the hover colour, which takes
               // precedence over the plain row colour.
               boolean selectedRow = slotList.getSelected() == this;
               int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
               graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
               String name = slot.name().isBlank() ? Component.translatable("troverhaul.skill.portfolio.slot_empty_name").getString() : slot.name();
               // Only EP is shown here, and only for slots with a non-blank typeId.
               String detail = slot.typeId().isBlank() ? "" : "  EP " + slot.ep();
               // The star reflects the packet's selected flag, not the row currently clicked in
               // this screen.
               String marker = slot.selected() ? " *" : "";
               // For example, index 2 named "Wolf" with ep 15 and the flag set reads "[3] Wolf  EP
               // 15 *".
               String text = "[" + (slot.index() + 1) + "] " + name + detail + marker;
               // Overlong text is cut so that it plus "..." fits within the row width less 10 px.
               String shown = font.width(text) > entryWidth - 10 ? font.plainSubstrByWidth(text, entryWidth - 10 - font.width("...")) + "..." : text;
               graphics.drawString(font, shown, x + 6, y + 8, COLOR_TEXT);
          }

          @Override
          public boolean mouseClicked(double mouseX, double mouseY, int button) {
               // Any mouse button selects the row, and returning true consumes the click.
               slotList.setSelected(this);
               return true;
          }

          @Override
          public Component getNarration() {
               // Narration uses the raw name, not the placeholder shown for a blank name.
               return Component.literal(slot.name());
          }
     }
}
