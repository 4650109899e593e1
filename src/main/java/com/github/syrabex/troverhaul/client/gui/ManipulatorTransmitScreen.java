/*
 * Client screen in which the player writes a message, chooses recipients from a snapshot of
 * subordinates supplied by the menu, picks chat or announcement, and sends one packet to the
 * server before the screen closes. init sizes the window, lays out three panels, builds the
 * widgets and fills allSubs; refreshList then rebuilds checkboxes for the visible page of the
 * search-filtered list and calls updateCheckboxState. updateCheckboxState enforces the target-mode
 * rules on selectedIds and writes them back to the visible checkboxes. In subordinate mode the
 * mode button, search box and list are hidden, and the target is the first allSubs entry.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ManipulatorTransmitPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.StartManipulatorChatPacket;
import com.github.syrabex.troverhaul.network.StartSubordinateChatPacket;
import com.github.syrabex.troverhaul.network.SubordinateTransmitPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ManipulatorTransmitScreen extends AbstractContainerScreen<ManipulatorTransmitMenu> {

   /**
    * Upper bounds only: init shrinks the screen to fit the window, down to no less than 210 by
    * 200.
    */
   private static final int UI_WIDTH = 256;
   private static final int UI_HEIGHT = 230;
   private static final int HEADER_HEIGHT = 22;
   private static final int PANEL_HEADER_HEIGHT = 16;
   private static final int PANEL_PADDING = 6;
   private static final int CONTROL_HEIGHT = 22;
   private static final int SECTION_GAP = 6;
   /**
    * Height of one target checkbox row; getVisibleRows divides the list area by it, and
    * drawScrollBar uses it for the track length.
    */
   private static final int ROW_HEIGHT = 24;
   private static final int LIST_TEXT_GUTTER = 14;
   private static final int TARGET_MODE_WIDTH = 88;
   private static final int SEND_TYPE_WIDTH = 96;
   private static final int SEND_BUTTON_WIDTH = 80;
   private static final int BUTTON_HEIGHT = 20;

   private static final int COLOR_BG_TOP = 0xFF0B0E12;    // 背景渐变顶
   private static final int COLOR_BG_BOTTOM = 0xFF141922; // 背景渐变底
   private static final int COLOR_FRAME = 0xFF2A313D;     // 外框
   private static final int COLOR_PANEL = 0xFF1A2029;     // 面板
   private static final int COLOR_PANEL_HDR_TOP = 0xFF242C36; // 面板头渐变顶
   private static final int COLOR_PANEL_HDR_BOTTOM = 0xFF1E252E; // 面板头渐变底
   private static final int COLOR_ACCENT = 0xFF4DA7C6;    // 青蓝点缀
   private static final int COLOR_TEXT_PRIMARY = 0xFFE6EEF5; // 主文字
   private static final int COLOR_TEXT_MUTED = 0xFF9BA6B4;   // 副文字
   private static final int COLOR_FIELD_BG = 0xFF141A22;     // 输入框底
   private static final int COLOR_SCROLL_TRACK = 0xFF141A22; // 滚动条底
   private static final int COLOR_SCROLL_THUMB = 0xFF2A3442; // 滚动条滑块

   private EditBox messageBox;
   private CycleButton<TargetMode> modeButton;
   private CycleButton<SendType> sendTypeButton;
   private Button sendButton;
   // 目标列表是 checkbox 控件:玩家可多选目标。
   // entries: 当前可见的目标行。
   private final List<Entry> entries = new ArrayList<>();
   // selectedIds: 已勾选的目标 ID,按勾选顺序排列,翻页和搜索后仍保留。
   private final Set<UUID> selectedIds = new LinkedHashSet<>();
   // 同步时调用 onPress 会触发 onValueChange,此标志防止回调重新进入选择逻辑。
   private boolean synchronizingSelections;
   private EditBox searchBox;
   /**
    * Full target snapshot taken from the menu in init; the filter and paging work on it, and in
    * subordinate mode entry 0 is the one bound target.
    */
   private final List<Map.Entry<UUID, String>> allSubs = new ArrayList<>();
   /**
    * Input-box bounds are stored so that renderBg can draw their backdrops in the same place as
    * the borderless EditBoxes.
    */
   private int searchBoxX, searchBoxY, searchBoxW, searchBoxH;
   private int messageBoxX, messageBoxY, messageBoxW, messageBoxH;
   private int panelX, panelY, panelW;
   /**
    * Panel rectangles in absolute screen coordinates, set by layoutPanels; renderBg and
    * renderLabels reuse them every frame.
    */
   private int targetsX, targetsY, targetsW, targetsH;
   private int composeX, composeY, composeW, composeH;
   private int actionX, actionY, actionW, actionH;
   private int listStartX, listStartY;
   /**
    * Fraction from 0 to 1 equal to startIndex divided by off-screen rows; it is used only to place
    * the scroll thumb.
    */
   private float scrollOffs;
   /**
    * Index into the filtered list of the first row shown; refreshList clamps it whenever the
    * filter shrinks the list.
    */
   private int startIndex;
   /**
    * Set while updateCheckboxState clears the search text, so that the search responder does not
    * rebuild the list in the middle of that method.
    */
   private boolean suppressSearchRefresh;

   public ManipulatorTransmitScreen(ManipulatorTransmitMenu menu, Inventory inv, Component title) {
      super(menu, inv, title);
      this.imageWidth = UI_WIDTH;
      this.imageHeight = UI_HEIGHT;
   }

   @Override
   protected void init() {
      // 按窗口大小收缩界面,不超过设计尺寸。
      this.imageWidth = Math.min(UI_WIDTH, Math.max(210, this.width - 20));
      this.imageHeight = Math.min(UI_HEIGHT, Math.max(200, this.height - 20));

      // super.init derives leftPos and topPos from imageWidth and imageHeight, so the sizes must
      // be set before it and layoutPanels must run after it.
      super.init();
      layoutPanels();

      int x = this.targetsX + PANEL_PADDING;
      int y = this.targetsY + PANEL_HEADER_HEIGHT + 4;
      // With the full width, targetsW is 236, so 236 / 2 - 12 = 106, which is capped to 88.
      int targetModeW = Math.min(TARGET_MODE_WIDTH, Math.max(70, this.targetsW / 2 - 12));
      this.modeButton = CycleButton.builder(TargetMode::getName)
            .withValues(TargetMode.values())
            .create(x, y, targetModeW, 18,
                  Component.translatable("troverhaul.manipulator.transmit.mode_label"),
                  (b, v) -> updateCheckboxState());
      this.addRenderableWidget(this.modeButton);

      int sendTypeX = this.actionX + PANEL_PADDING;
      // With actionW 236, the send button gets min(80, 106) = 80 and the type button gets min(96,
      // 138) = 96.
      int sendButtonW = Math.min(SEND_BUTTON_WIDTH, Math.max(64, this.actionW / 2 - 12));
      int sendTypeW = Math.min(SEND_TYPE_WIDTH, Math.max(74, this.actionW - sendButtonW - 18));
      int sendButtonX = this.actionX + this.actionW - sendButtonW - PANEL_PADDING;
      this.sendTypeButton = CycleButton.builder(SendType::getName)
            .withValues(SendType.values())
            .create(sendTypeX, this.actionY + 5, sendTypeW, 18,
                  Component.translatable("troverhaul.manipulator.transmit.type_label"),
                  (b, v) -> updateSendButton());
      this.addRenderableWidget(this.sendTypeButton);

      // 搜索框:面板内右对齐,和模式按钮同一行
      int searchWidth = Math.max(70, this.targetsW - targetModeW - 18);
      this.searchBoxX = this.targetsX + this.targetsW - searchWidth - PANEL_PADDING;
      this.searchBoxY = y; this.searchBoxW = searchWidth; this.searchBoxH = 18;
      this.searchBox = new EditBox(this.font,
            this.searchBoxX, this.searchBoxY, this.searchBoxW, this.searchBoxH,
            Component.translatable("troverhaul.manipulator.search"));
      // Fires on every change to the search text.
      this.searchBox.setResponder(s -> {
         if (this.suppressSearchRefresh) {
            return;
         }
         // 重置分页,让结果直接从首页开始展示。
         this.startIndex = 0;
         this.scrollOffs = 0;
         this.refreshList();
      });
      // 关掉原生边框/背景,由 drawInputField 绘制。
      this.searchBox.setBordered(false);
      this.searchBox.setTextColor(COLOR_TEXT_PRIMARY);
      this.addRenderableWidget(this.searchBox);
      this.messageBoxX = this.composeX + PANEL_PADDING;
      // 给标题和输入框之间留 8px 间距。
      this.messageBoxY = this.composeY + PANEL_HEADER_HEIGHT + 8;
      this.messageBoxW = this.composeW - 2 * PANEL_PADDING;
      this.messageBoxH = CONTROL_HEIGHT;
      this.messageBox = new EditBox(this.font, this.messageBoxX, this.messageBoxY, this.messageBoxW, this.messageBoxH,
            Component.translatable("troverhaul.manipulator.message"));
      this.messageBox.setMaxLength(500);
      // Every edit re-checks whether Send may be enabled.
      this.messageBox.setResponder(s -> updateSendButton());
      // 和搜索框一样:关掉原生背景,让面板透出来。
      this.messageBox.setBordered(false);
      this.messageBox.setTextColor(COLOR_TEXT_PRIMARY);
      this.addRenderableWidget(this.messageBox);

      this.sendButton = Button.builder(
            Component.translatable("troverhaul.manipulator.transmit.send"),
            b -> send())
            .bounds(sendButtonX, this.actionY + 4, sendButtonW, 20)
            .build();
      // Starts inactive; updateSendButton enables it once a non-blank message and a target exist.
      this.sendButton.active = false;
      this.addRenderableWidget(this.sendButton);

      // 从菜单快照填充目标列表。
      this.allSubs.clear();
      // Entries keep the map's iteration order, which decides page order and, in subordinate mode,
      // which entry counts as first.
      this.allSubs.addAll(menu.getSubordinates().entrySet());
      this.scrollOffs = 0;
      this.startIndex = 0;
      // Must come last: refreshList reaches modeButton, searchBox and sendButton through
      // updateCheckboxState and updateSendButton.
      this.refreshList();

      updateCheckboxState();
      updateSendButton();
   }

   /**
    * Because this override draws nothing, the screen's backdrop comes only from the explicit
    * renderBg call in render, made before the widgets.
    */
   @Override
   public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
      // 空实现:跳过原版的模糊背景。
      // 背景由 renderBg 在 render 调用链内绘制。
   }

   @Override
   public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
      // 背景先铺:渐变 + 框线
      this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
      // 再绘制控件与标签。
      super.render(guiGraphics, mouseX, mouseY, partialTick);
   }

   /**
    * Builds one packet from the current mode, type and message, then closes the container.
    */
   private void send() {
      TargetMode mode = this.modeButton.getValue();
      List<UUID> ids;
      // ALL sends an empty id list instead of the selection; updateCheckboxState has already
      // emptied selectedIds in that mode.
      if (mode == TargetMode.ALL) {
         ids = Collections.emptyList();
      } else {
         // The copy follows the LinkedHashSet order, so ids are listed in the order they were
         // ticked.
         ids = List.copyOf(this.selectedIds);
      }
      SendType type = this.sendTypeButton.getValue();
      // The subordinate packets carry only the text and no id list.
      if (menu.isSubordinateMode()) {
         // 下级端:按类型发送播报或发起聊天
         if (type == SendType.ANNOUNCEMENT) {
            ModNetwork.sendToServer(new SubordinateTransmitPacket(messageBox.getValue()));
         } else {
            ModNetwork.sendToServer(new StartSubordinateChatPacket(messageBox.getValue()));
         }
      } else if (type == SendType.ANNOUNCEMENT) {
         ModNetwork.sendToServer(new ManipulatorTransmitPacket(ids, messageBox.getValue()));
      } else {
         ModNetwork.sendToServer(new StartManipulatorChatPacket(ids, messageBox.getValue()));
      }
      Minecraft.getInstance().player.closeContainer();
   }

   /**
    * Callback for every checkbox toggle; it returns at once when the toggle came from
    * synchronizeVisibleSelections.
    */
   private void handleCheckboxClick(UUID id, Checkbox clicked) {
      if (this.synchronizingSelections) {
         return;
      }
      applySelection(id, clicked.selected());
      // 选择可能移除了其他目标,同步可见 checkbox 状态
      synchronizeVisibleSelections();
      updateSendButton();
   }

   /**
    * Makes each visible checkbox match selectedIds; boxes on other pages are rebuilt from
    * selectedIds by refreshList instead.
    */
   private void synchronizeVisibleSelections() {
      this.synchronizingSelections = true;
      try {
         for (Entry entry : this.entries) {
            boolean shouldBeSelected = this.selectedIds.contains(entry.id);
            if (entry.box.selected() != shouldBeSelected) {
               // onPress flips the box's state, so it is called only when the state differs.
               entry.box.onPress();
            }
         }
      } finally {
         this.synchronizingSelections = false;
      }
   }

   /**
    * Applies the mode rules to the controls and selectedIds; it runs after each mode change and at
    * the end of each refreshList.
    */
   private void updateCheckboxState() {
      TargetMode mode = this.modeButton.getValue();
      // 下级端—单上级,模式锁定 SINGLE + 按钮隐藏,搜索框隐藏,单目标 = 首个(上级)。
      if (menu.isSubordinateMode()) {
         if (mode != TargetMode.SINGLE) {
            this.modeButton.setValue(TargetMode.SINGLE);
         }
         mode = TargetMode.SINGLE;
         this.modeButton.active = false;
         this.modeButton.visible = false;
         // 搜索框同样从 UI 中隐藏不可输入
         if (!this.searchBox.getValue().isEmpty()) {
            // Clears any leftover filter so that the hidden list is not filtered.
            this.suppressSearchRefresh = true;
            this.searchBox.setValue("");
            this.suppressSearchRefresh = false;
         }
         this.searchBox.setEditable(false);
         this.searchBox.active = false;
         this.searchBox.visible = false;
      } else {
         this.modeButton.active = true;
         this.modeButton.visible = true;
         this.searchBox.setEditable(true);
         this.searchBox.active = true;
         this.searchBox.visible = true;
      }
      // In ALL mode the boxes stay visible but cannot be clicked.
      boolean enable = (mode != TargetMode.ALL);
      // 下级端:禁用全部复选框。
      if (menu.isSubordinateMode()) {
         enable = false;
      }
      for (Entry e : this.entries) {
         e.box.active = enable;
      }
      // 全部模式清空选择;单选模式只保留首个选中项
      if (mode == TargetMode.ALL) {
         this.selectedIds.clear();
      }
      if (mode == TargetMode.SINGLE) {
         // Keeps the earliest-ticked id: switching from MULTIPLE with {A, B} to SINGLE leaves {A}.
         UUID first = this.selectedIds.stream().findFirst().orElse(null);
         this.selectedIds.clear();
         if (first != null) {
            this.selectedIds.add(first);
         }
      }
      // 下级端:始终使用首个目录项(上级)作为目标。
      if (menu.isSubordinateMode()) {
         // Overrides any earlier rule; with an empty allSubs the selection stays empty, but
         // updateSendButton still treats the target as present.
         this.selectedIds.clear();
         if (!this.allSubs.isEmpty()) {
            this.selectedIds.add(this.allSubs.get(0).getKey());
         }
      }
      // modeButton 的集合操作不走 checkbox onChange,必须全量回写;
      // onPress() 在 synchronizing 保护下不会重入。
      synchronizeVisibleSelections();
      updateSendButton();
   }

   /**
    * 纯函数 selectedIds 变更语义
    * @param current 当前选中 id 集合(实现不可变:函数内 copy,绝不修改传入引用)
    * @param id 被勾选/取消勾选的目标
    * @param selected 勾选到 true / 取消到 false
    * @param single SINGLE 模式:勾选时清空其余只留 id;
    *               MULTIPLE 模式:勾选时追加 id
    * @return 新集合;取消勾选 false 时返回不含 id 的副本;调用方自决何时替换 selectedIds
    */
   public static Set<UUID> updateSelection(Set<UUID> current, UUID id, boolean selected, boolean single) {
      // For example, {A, B} with C ticked gives {C} in single mode and {A, B, C} otherwise;
      // unticking B gives {A}.
      LinkedHashSet<UUID> updated = new LinkedHashSet<>(current);
      if (selected) {
         if (single) {
            updated.clear();
         }
         updated.add(id);
      } else {
         updated.remove(id);
      }
      // Returned read-only, so callers must copy it out, as applySelection does.
      return Collections.unmodifiableSet(updated);
   }

   /**
    * Replaces the contents rather than the field, because selectedIds is final and keeps its
    * insertion order.
    */
   private void applySelection(UUID id, boolean selected) {
      Set<UUID> updated = updateSelection(this.selectedIds, id, selected, this.modeButton.getValue() == TargetMode.SINGLE);
      this.selectedIds.clear();
      this.selectedIds.addAll(updated);
   }

   private void updateSendButton() {
      // isBlank keeps a message made only of spaces from enabling Send.
      boolean hasMessage = !this.messageBox.getValue().isBlank();
      TargetMode mode = this.modeButton.getValue();
      boolean hasTarget;
      if (menu.isSubordinateMode()) {
         hasTarget = true;
      } else if (mode == TargetMode.ALL) {
         hasTarget = true;
      } else {
         hasTarget = !this.selectedIds.isEmpty();
      }
      this.sendButton.active = hasMessage && hasTarget;
   }

   /**
    * Rebuilds the checkbox widgets for the current page of filtered targets; called from init, the
    * search responder and mouseScrolled.
    */
   private void refreshList() {
      // Old boxes must be removed as widgets too, or they would keep rendering and taking clicks.
      for (Entry e : this.entries) {
         this.removeWidget(e.box);
      }
      this.entries.clear();

      // 下级端—隐藏目标列表,始终发送给当前上级,无分页也无勾选框。
      if (menu.isSubordinateMode()) {
         updateCheckboxState();
         updateSendButton();
         return;
      }

      int x = this.listStartX;
      int y0 = this.listStartY;
      // Case-insensitive substring match; an empty filter keeps every target.
      String filter = this.searchBox.getValue().toLowerCase();
      // 按搜索词过滤目标名称
      List<Map.Entry<UUID, String>> filtered = new ArrayList<>();
      for (var ent : this.allSubs) {
         if (filter.isEmpty() || ent.getValue().toLowerCase().contains(filter)) filtered.add(ent);
      }
      // For example, 5 matches and 2 visible rows give maxStart 3, so a stale startIndex of 4
      // becomes 3.
      int maxStart = Math.max(0, filtered.size() - this.getVisibleRows());
      if (this.startIndex > maxStart) this.startIndex = maxStart;
      int offRows = this.getOffscreenRows(filtered.size());
      // When fewer rows exist than fit, startIndex is already clamped to 0, so the fraction is
      // zero.
      this.scrollOffs = offRows == 0 ? 0.0F : (float) this.startIndex / offRows;
      int endIdx = Math.min(this.startIndex + this.getVisibleRows(), filtered.size());
      int y = y0;
      for (int i = this.startIndex; i < endIdx; i++) {
         var ent = filtered.get(i);
         UUID id = ent.getKey();
         // With targetsW 236 the row is 236 - 12 - 14 = 210 wide, and labels are trimmed to 186.
         int rowWidth = this.targetsW - PANEL_PADDING * 2 - LIST_TEXT_GUTTER;
         Component rowLabel = Component.literal(trimToWidth(ent.getValue(), Math.max(20, rowWidth - 24)));
         Checkbox cb = Checkbox.builder(rowLabel, this.font)
               .pos(x, y)
               .maxWidth(rowWidth)
               .selected(this.selectedIds.contains(id))
               .onValueChange((c, v) -> handleCheckboxClick(id, c))
               .build();
         this.entries.add(new Entry(id, cb));
         this.addRenderableWidget(cb);
         y += ROW_HEIGHT;
      }

      // Re-applies the active flags and the mode rules to the newly built boxes.
      updateCheckboxState();
      updateSendButton();
   }

   @Override
   protected void renderBg(GuiGraphics stack, float partialTicks, int mouseX, int mouseY) {
      // 背景纵向渐变 + 一线外框 + 标题条点缀线
      stack.fillGradient(this.leftPos, this.topPos,
            this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
            COLOR_BG_TOP, COLOR_BG_BOTTOM);
      // Four one-pixel strips draw the outer frame over the gradient.
      stack.fill(this.leftPos, this.topPos,
            this.leftPos + this.imageWidth, this.topPos + 1, COLOR_FRAME);
      stack.fill(this.leftPos, this.topPos + this.imageHeight - 1,
            this.leftPos + this.imageWidth, this.topPos + this.imageHeight, COLOR_FRAME);
      stack.fill(this.leftPos, this.topPos,
            this.leftPos + 1, this.topPos + this.imageHeight, COLOR_FRAME);
      stack.fill(this.leftPos + this.imageWidth - 1, this.topPos,
            this.leftPos + this.imageWidth, this.topPos + this.imageHeight, COLOR_FRAME);
      // 标题区:渐变 + 下方青蓝线
      stack.fillGradient(this.leftPos + 1, this.topPos + 1,
            this.leftPos + this.imageWidth - 1, this.topPos + HEADER_HEIGHT,
            COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
      // One-pixel accent line directly under the title bar.
      stack.fill(this.leftPos + 1, this.topPos + HEADER_HEIGHT,
            this.leftPos + this.imageWidth - 1,
            this.topPos + HEADER_HEIGHT + 1, COLOR_ACCENT);

      this.drawPanel(stack, this.targetsX, this.targetsY, this.targetsW, this.targetsH);
      this.drawPanel(stack, this.composeX, this.composeY, this.composeW, this.composeH);
      this.drawPanel(stack, this.actionX, this.actionY, this.actionW, this.actionH);
      // 搜索框与输入框的底色和边框,EditBox 画在上层
      this.drawInputField(stack, this.searchBox, this.searchBoxX, this.searchBoxY, this.searchBoxW, this.searchBoxH);
      this.drawInputField(stack, this.messageBox, this.messageBoxX, this.messageBoxY, this.messageBoxW, this.messageBoxH);

      // 下级端不使用 checkbox 列表和滚动条
      if (!menu.isSubordinateMode()) {
         // 滚动条轨道——在面板区域绘制,checkbox 画在上层
         String filter = this.searchBox.getValue().toLowerCase();
         // Uses the same filter as refreshList so that the thumb matches the rows actually paged.
         int totalRows = (int) this.allSubs.stream()
               .filter(e -> filter.isEmpty() || e.getValue().toLowerCase().contains(filter))
               .count();
         this.drawScrollBar(stack, totalRows);
      }
   }

   @Override
   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // Swallows the inventory key before the container screen can treat it as a close request, so
      // that letter can be typed into the boxes.
      if (Minecraft.getInstance().options.keyInventory.isActiveAndMatches(InputConstants.getKey(keyCode, scanCode))) {
         return true;
      }
      return super.keyPressed(keyCode, scanCode, modifiers);
   }

   /**
    * True only when more filtered rows exist than fit on one page.
    */
   private boolean isScrollBarActive(int total) {
      return total > this.getVisibleRows();
   }

   /**
    * Negative when everything fits; callers check isScrollBarActive or the row count first.
    */
   private int getOffscreenRows(int total) {
      return total - this.getVisibleRows();
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
      // 下级端无目标列表,滚轮交给默认处理
      if (menu.isSubordinateMode()) return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
      String filter = this.searchBox.getValue().toLowerCase();
      int totalRows = (int) this.allSubs.stream()
            .filter(e -> filter.isEmpty() || e.getValue().toLowerCase().contains(filter))
            .count();
      if (!this.isScrollBarActive(totalRows)) {
         return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
      } else {
         int offRows = this.getOffscreenRows(totalRows);
         // A positive delta (wheel up) lowers the index; with 5 rows, 2 visible, startIndex 1 and
         // delta -1, it becomes 2, clamped to 0..3.
         this.startIndex = (int) Math.max(0, Math.min(this.startIndex - delta, offRows));
         this.scrollOffs = (float) this.startIndex / offRows;
         // Rebuilding shows the new page and recomputes scrollOffs.
         this.refreshList();
         return true;
      }
   }

   /**
    * For example, targetsH 100 gives an area of 100 - 16 - 22 - 6 = 56, so 2 rows; targetsH 70
    * gives 26, so 1 row, and the result is never below 1.
    */
   private int getVisibleRows() {
      int area = this.targetsH - PANEL_HEADER_HEIGHT - CONTROL_HEIGHT - 6;
      return Math.max(1, Math.max(ROW_HEIGHT, area) / ROW_HEIGHT);
   }

   @Override
   protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
      // Label coordinates are relative to the screen origin, which is why every panel position
      // subtracts leftPos and topPos.
      guiGraphics.drawString(this.font, this.title, 8, 6, COLOR_TEXT_PRIMARY);
      guiGraphics.drawString(this.font, Component.translatable("troverhaul.manipulator.transmit.panel.compose"),
            this.composeX - this.leftPos + 6, this.composeY - this.topPos + 4, COLOR_TEXT_MUTED);
      guiGraphics.drawString(this.font, Component.translatable("troverhaul.manipulator.transmit.panel.send"),
            this.actionX - this.leftPos + 6, this.actionY - this.topPos + 4, COLOR_TEXT_MUTED);
      if (menu.isSubordinateMode()) {
         // 下级端-显示绑定上级,而非可分页的目标列表
         guiGraphics.drawString(this.font, Component.translatable("troverhaul.transmit.panel.link"),
               this.targetsX - this.leftPos + 6, this.targetsY - this.topPos + 4, COLOR_TEXT_MUTED);
         // Falls back to a translated placeholder when no bound target exists.
         String masterName = this.allSubs.isEmpty()
               ? Component.translatable("troverhaul.transmit.panel.link.none").getString()
               : this.allSubs.get(0).getValue();
         guiGraphics.drawString(this.font, Component.literal(masterName),
               this.targetsX - this.leftPos + 6, this.targetsY - this.topPos + PANEL_HEADER_HEIGHT + 6, COLOR_TEXT_PRIMARY);
         guiGraphics.drawString(this.font, Component.translatable("troverhaul.transmit.panel.link.hint"),
               this.targetsX - this.leftPos + 6, this.targetsY - this.topPos + PANEL_HEADER_HEIGHT + 18, COLOR_TEXT_MUTED);
      } else {
         guiGraphics.drawString(this.font, Component.translatable("troverhaul.manipulator.transmit.panel.targets"),
               this.targetsX - this.leftPos + 6, this.targetsY - this.topPos + 4, COLOR_TEXT_MUTED);
      }
   }

   /**
    * Stacks the panels from the bottom up: the action panel is pinned to the bottom, compose sits
    * above it, and targets takes what remains.
    */
   private void layoutPanels() {
      this.panelX = this.leftPos + 10;
      this.panelY = this.topPos + HEADER_HEIGHT + 6;
      this.panelW = this.imageWidth - 20;

      this.targetsX = this.panelX;
      this.targetsY = this.panelY;
      this.targetsW = this.panelW;

      this.actionX = this.panelX;
      this.actionW = this.panelW;
      // 容纳 20px 按钮,只留极小垂直内边距。
      this.actionH = 30;
      this.actionY = this.topPos + this.imageHeight - this.actionH - 8;

      this.composeX = this.panelX;
      this.composeW = this.panelW;
      // 两行:标签 + 输入框。
      this.composeH = 52;
      // At full height (230), actionY is topPos + 192 and composeY is topPos + 134.
      this.composeY = this.actionY - 6 - this.composeH;

      // This gives 134 - 6 - 28 = 100 at full height; the 68 floor can push the targets panel into
      // the compose panel on short screens.
      this.targetsH = Math.max(68, this.composeY - 6 - this.targetsY);

      this.listStartX = this.targetsX + PANEL_PADDING;
      // The list starts below the panel header and the mode and search row.
      this.listStartY = this.targetsY + PANEL_HEADER_HEIGHT + CONTROL_HEIGHT;
   }

   private void drawPanel(GuiGraphics stack, int x, int y, int w, int h) {
      // 面板底色 + 边框 + 表头渐变
      stack.fill(x, y, x + w, y + h, COLOR_PANEL);
      stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
      stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
      stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
      stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
      stack.fillGradient(x + 1, y + 1, x + w - 1, y + PANEL_HEADER_HEIGHT,
            COLOR_PANEL_HDR_TOP, COLOR_PANEL_HDR_BOTTOM);
   }

   /**
    * 外扩 2px 绘制暗底和边框,作为无边框输入框的背景;输入框不可见时不绘制。
    */
   private void drawInputField(GuiGraphics stack, EditBox field, int fx, int fy, int fw, int fh) {
      if (field == null || !field.visible) return;
      // Expands the box by 2px on each side so that the text does not touch the frame.
      int x = fx - 2, y = fy - 2, w = fw + 4, h = fh + 4;
      stack.fill(x, y, x + w, y + h, COLOR_FIELD_BG);
      stack.fill(x, y, x + w, y + 1, COLOR_FRAME);
      stack.fill(x, y + h - 1, x + w, y + h, COLOR_FRAME);
      stack.fill(x, y, x + 1, y + h, COLOR_FRAME);
      stack.fill(x + w - 1, y, x + w, y + h, COLOR_FRAME);
   }

   /**
    * 轨道铺底、thumb 按可见/总长比例缩放、scrollOffs 决定 thumb 顶点 y。
    */
   private void drawScrollBar(GuiGraphics stack, int totalRows) {
      if (totalRows <= this.getVisibleRows()) return;
      int barX = this.targetsX + this.targetsW - PANEL_PADDING - 4, barY = this.listStartY;
      int barW = 3, barH = this.getVisibleRows() * ROW_HEIGHT;
      stack.fill(barX, barY, barX + barW, barY + barH, COLOR_SCROLL_TRACK);
      int offRows = this.getOffscreenRows(totalRows);
      // For example, 2 visible rows (barH 48) and 6 total rows give a thumb of max(12, 16) = 16;
      // with startIndex 2 of 4 off-screen rows, it sits 16px down.
      int thumbH = Math.max(12, (int) (barH * ((float) this.getVisibleRows() / totalRows)));
      int thumbY = barY + (offRows == 0 ? 0 : (int) ((barH - thumbH) * this.scrollOffs));
      stack.fill(barX, thumbY, barX + barW, thumbY + thumbH, COLOR_SCROLL_THUMB);
   }

   private String trimToWidth(String text, int width) {
      if (text == null || text.isBlank()) return "";
      String ellipsis = "...";
      if (this.font.width(text) <= width) return text;
      // Reserves room for the ellipsis, then cuts the text to the remaining pixel width.
      int target = Math.max(0, width - this.font.width(ellipsis));
      return this.font.plainSubstrByWidth(text, target) + ellipsis;
   }

   /**
    * Pairs a target id with its checkbox; entries holds only the current page.
    */
   private static class Entry {
      final UUID id;
      final Checkbox box;
      Entry(UUID id, Checkbox box) { this.id = id; this.box = box; }
   }

   /**
    * Cycled by modeButton; SINGLE keeps at most one id, MULTIPLE adds ids as they are ticked, and
    * ALL ignores the selection.
    */
   private enum TargetMode {
      SINGLE, MULTIPLE, ALL;

      public Component getName() {
         // The key is built from the lowercased constant name, for example
         // "troverhaul.manipulator.target.multiple".
         return Component.translatable("troverhaul.manipulator.target." + name().toLowerCase());
      }
   }

   /**
    * Chooses between the chat-start packets and the transmit (announcement) packets in send.
    */
   private enum SendType {
      CHAT, ANNOUNCEMENT;

      public Component getName() {
         return Component.translatable("troverhaul.manipulator.sendtype." + name().toLowerCase());
      }
   }
}
