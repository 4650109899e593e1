/*
 * Shows a client screen that either edits an ordered plan of skill-and-mode entries or manages
 * saved presets, depending on the mode carried by the opening packet. The constructor copies the
 * packet's current plan into a local list. init sizes the panel, builds the widgets for one mode,
 * and refresh methods then rewrite a fixed set of row buttons for the current page. Strategy edits
 * stay local until the save button sends the whole list to the server in one action packet. Preset
 * buttons send the selected slot index to the server and close the screen at once.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket.PlanEntry;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket.PlannerOption;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket.Preset;
import com.github.syrabex.troverhaul.network.PlannerActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PlannerScreen extends Screen {
    private static final int MAX_UI_WIDTH = 448;
    private static final int MAX_UI_HEIGHT = 250;
    /**
     * Upper bound on list rows in strategy mode; preset mode always builds exactly this many row
     * buttons, so presets past this count get no row.
     */
    private static final int MAX_ROWS = 5;
    /**
     * ARGB colours with a full alpha byte, so the frame and panels are drawn opaque.
     */
    private static final int COLOR_BG_TOP = 0xFF0E141B;
    private static final int COLOR_BG_BOTTOM = 0xFF171F2A;
    private static final int COLOR_FRAME = 0xFF344152;
    private static final int COLOR_HEADER = 0xFF223042;
    private static final int COLOR_PANEL = 0xFF1C2633;
    private static final int COLOR_TEXT = 0xFFEAF0F7;
    private static final int COLOR_MUTED = 0xFFAAB6C3;
    private static final int COLOR_ACCENT = 0xFF78D3FF;

    private final OpenPlannerScreenPacket data;
    /**
     * Working copy of the plan; add, remove, move and hold edits change only this list, and
     * closing without saving discards them.
     */
    private final List<PlanEntry> plan = new ArrayList<>();
    /**
     * Row buttons are built once per init and reused across pages, with only their labels and
     * visibility changed by the refresh methods.
     */
    private final List<Button> optionButtons = new ArrayList<>();
    private final List<Button> planButtons = new ArrayList<>();
    private final List<Button> presetButtons = new ArrayList<>();
    /**
     * Stays null in preset mode, which visibleOptions checks before reading it.
     */
    private EditBox search;
    private EditBox presetName;
    private Button planPrevButton;
    private Button planNextButton;

    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;
    private int rows;
    private int columnWidth;
    private int rightColumn;
    private int optionPage;
    private int planPage;
    /**
     * Index into the filtered list from visibleOptions, not into data.options(); -1 means nothing
     * is selected.
     */
    private int selectedOption = -1;
    private int selectedPlan = -1;
    private int selectedPreset = 0;

    public PlannerScreen(OpenPlannerScreenPacket data) {
        super(Component.translatable(data.mode() == OpenPlannerScreenPacket.ScreenMode.PRESETS
                ? "troverhaul.screen.planner.presets"
                : "troverhaul.screen.planner.strategy"));
        this.data = data;
        // Copying rather than keeping the packet's list lets the screen reorder and remove entries
        // freely.
        plan.addAll(data.currentPlan());
    }

    @Override
    protected void init() {
        // The panel fills the window minus a 6-pixel margin per side, capped at the maximum size
        // and never below 1.
        uiWidth = Math.min(MAX_UI_WIDTH, Math.max(1, width - 12));
        uiHeight = Math.min(MAX_UI_HEIGHT, Math.max(1, height - 12));
        // For uiHeight 250, (250 - 118) / 22 = 6 is capped to 5 rows; for uiHeight 188, 70 / 22
        // gives 3; very short windows still get 2.
        rows = Math.max(2, Math.min(MAX_ROWS, Math.max(0, uiHeight - 118) / 22));
        left = (width - uiWidth) / 2;
        top = (height - uiHeight) / 2;
        // With uiWidth 448, each column is 206 wide and rightColumn sits at left + 230, leaving
        // 12-pixel margins on both sides and between the columns.
        columnWidth = Math.max(1, (uiWidth - 36) / 2);
        rightColumn = left + 24 + columnWidth;
        // init runs again when the window is resized, so old button references are dropped before
        // new ones are added.
        optionButtons.clear();
        planButtons.clear();
        presetButtons.clear();

        if (data.mode() == OpenPlannerScreenPacket.ScreenMode.PRESETS) {
            initPresets();
        } else {
            initStrategy();
        }
    }

    private void initStrategy() {
        search = addRenderableWidget(new EditBox(font, left + 12, top + 39, columnWidth, 18,
                Component.translatable("troverhaul.screen.planner.search")));
        search.setHint(Component.translatable("troverhaul.screen.planner.search"));
        // Any change to the search text changes the filtered list, so the page and selection are
        // reset before stale indexes can point at different options.
        search.setResponder(value -> {
            optionPage = 0;
            selectedOption = -1;
            refreshStrategyRows();
        });

        for (int i = 0; i < rows; i++) {
            int row = i;
            // Each button selects by its row slot; the actual index is resolved against the
            // current page when it is clicked.
            optionButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> selectOption(row))
                    .bounds(left + 12, top + 62 + i * 22, columnWidth, 20)
                    .build()));
            planButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> selectPlan(row))
                    .bounds(rightColumn, top + 62 + i * 22, columnWidth, 20)
                    .build()));
        }

        int y = top + uiHeight - 50;
        // For columnWidth 206, each of the three left buttons is 66 wide with 4-pixel gaps; the
        // add button takes the remaining 206 - 132 - 8 = 66.
        int leftActionWidth = Math.max(24, (columnWidth - 8) / 3);
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.prev"), button -> {
            optionPage = Math.max(0, optionPage - 1);
            refreshStrategyRows();
        }).bounds(left + 12, y, leftActionWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.next"), button -> {
            // The page is raised without a bound here because refreshStrategyRows clamps it to the
            // last page with options.
            optionPage++;
            refreshStrategyRows();
        }).bounds(left + 16 + leftActionWidth, y, leftActionWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.add"), button -> addSelectedOption())
                .bounds(left + 20 + leftActionWidth * 2, y, columnWidth - leftActionWidth * 2 - 8, 20)
                .build());

        // For columnWidth 206, the first three right buttons are 48 wide and the hold toggle takes
        // the remaining 206 - 144 - 12 = 50.
        int rightActionWidth = Math.max(20, (columnWidth - 12) / 4);
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.remove"), button -> removeSelectedPlan())
                .bounds(rightColumn, y, rightActionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.up"), button -> movePlan(-1))
                .bounds(rightColumn + rightActionWidth + 4, y, rightActionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.down"), button -> movePlan(1))
                .bounds(rightColumn + (rightActionWidth + 4) * 2, y, rightActionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.hold_toggle"), button -> togglePlanHeld())
                .bounds(rightColumn + (rightActionWidth + 4) * 3, y, columnWidth - rightActionWidth * 3 - 12, 20)
                .build());

        int bottom = top + uiHeight - 25;
        // For uiWidth 448, the first three footer buttons are 103 wide and cancel takes 448 - 309
        // - 36 = 103.
        int bottomWidth = Math.max(30, (uiWidth - 36) / 4);
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.save_plan"), button -> savePlan())
                .bounds(left + 12, bottom, bottomWidth, 20)
                .build());
        planPrevButton = addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.prev"), button -> changePlanPage(-1))
                .bounds(left + 16 + bottomWidth, bottom, bottomWidth, 20)
                .build());
        planNextButton = addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.next"), button -> changePlanPage(1))
                .bounds(left + 20 + bottomWidth * 2, bottom, bottomWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 24 + bottomWidth * 3, bottom, uiWidth - bottomWidth * 3 - 36, 20)
                .build());
        // Must follow creation of the plan paging buttons, since the refresh sets their active
        // flags.
        refreshStrategyRows();
    }

    private void initPresets() {
        int footer = top + uiHeight - 24;
        int nameY = footer - 23;
        int listY = top + 42;
        // For uiHeight 250, rows run from top + 42 to the name box at top + 203, giving a step of
        // (161 - 4) / 5 = 31 and a row height capped at 22.
        int rowStep = Math.max(16, (nameY - listY - 4) / MAX_ROWS);
        int rowHeight = Math.max(14, Math.min(22, rowStep - 2));
        presetName = addRenderableWidget(new EditBox(font, left + 12, nameY, uiWidth - 24, 18,
                Component.translatable("troverhaul.screen.planner.preset_name")));
        presetName.setHint(Component.translatable("troverhaul.screen.planner.preset_name"));
        for (int i = 0; i < MAX_ROWS; i++) {
            int row = i;
            presetButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> selectPreset(row))
                    .bounds(left + 12, listY + i * rowStep, uiWidth - 24, rowHeight)
                    .build()));
        }
        int actionWidth = Math.max(30, (uiWidth - 36) / 4);
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.save_current"), button -> savePreset())
                .bounds(left + 12, footer, actionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.planner.load"), button -> loadPreset())
                .bounds(left + 16 + actionWidth, footer, actionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.common.clear"), button -> clearPreset())
                .bounds(left + 20 + actionWidth * 2, footer, actionWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + 24 + actionWidth * 3, footer, uiWidth - actionWidth * 3 - 36, 20)
                .build());
        refreshPresetRows();
        // Marks the first preset and copies its name into the name box; with no presets nothing is
        // selected and the box stays empty.
        selectPreset(0);
    }

    private void selectOption(int row) {
        // Clicks on a row past the end of the filtered list fail the bounds check and change
        // nothing.
        int index = optionPage * rows + row;
        List<PlannerOption> options = visibleOptions();
        if (index < 0 || index >= options.size()) {
            return;
        }
        selectedOption = index;
        refreshStrategyRows();
    }

    private void selectPlan(int row) {
        int index = planPage * rows + row;
        if (index < 0 || index >= plan.size()) {
            return;
        }
        selectedPlan = index;
        refreshStrategyRows();
    }

    private void changePlanPage(int delta) {
        // The page is clamped later in refreshStrategyRows; the selection is cleared so the
        // highlight does not point at a row on another page.
        planPage += delta;
        selectedPlan = -1;
        refreshStrategyRows();
    }

    private void addSelectedOption() {
        List<PlannerOption> options = visibleOptions();
        // The plan is limited to 16 entries; further adds are ignored.
        if (selectedOption < 0 || selectedOption >= options.size() || plan.size() >= 16) {
            return;
        }
        PlannerOption option = options.get(selectedOption);
        plan.add(new PlanEntry(option.skillId(), option.mode(), option.skillName(), option.modeName(), option.defaultHeld()));
        selectedPlan = plan.size() - 1;
        // Jumps to the page holding the new entry, e.g. with 5 rows a seventh entry has index 6
        // and lands on page 1.
        planPage = selectedPlan / rows;
        refreshStrategyRows();
    }

    private void removeSelectedPlan() {
        if (selectedPlan < 0 || selectedPlan >= plan.size()) {
            return;
        }
        plan.remove(selectedPlan);
        // Selection moves to the entry that slid into the removed slot, or to the new last entry;
        // removing the only entry leaves -1.
        selectedPlan = Math.min(selectedPlan, plan.size() - 1);
        refreshStrategyRows();
    }

    private void movePlan(int delta) {
        int next = selectedPlan + delta;
        if (selectedPlan < 0 || selectedPlan >= plan.size() || next < 0 || next >= plan.size()) {
            return;
        }
        // Removing and reinserting at the neighbouring index swaps the entry with the one above or
        // below it.
        PlanEntry entry = plan.remove(selectedPlan);
        plan.add(next, entry);
        selectedPlan = next;
        planPage = selectedPlan / rows;
        refreshStrategyRows();
    }

    private void togglePlanHeld() {
        if (selectedPlan < 0 || selectedPlan >= plan.size()) {
            return;
        }
        PlanEntry entry = plan.get(selectedPlan);
        // The entry at the same position is replaced with a copy that differs only in its held
        // flag.
        plan.set(selectedPlan, new PlanEntry(entry.skillId(), entry.mode(), entry.skillName(), entry.modeName(), !entry.held()));
        refreshStrategyRows();
    }

    private void savePlan() {
        List<PlannerActionPacket.PlanEntry> entries = new ArrayList<>();
        for (PlanEntry entry : plan) {
            // Display names are dropped; only skill id, mode and held flag go to the server.
            entries.add(new PlannerActionPacket.PlanEntry(entry.skillId(), entry.mode(), entry.held()));
        }
        // The preset index and name arguments are fixed to 0 and an empty string for this action.
        ModNetwork.sendToServer(new PlannerActionPacket(PlannerActionPacket.Action.SET_PLAN, 0, "", entries));
        onClose();
    }

    private void selectPreset(int row) {
        if (row < 0 || row >= data.presets().size()) {
            return;
        }
        selectedPreset = row;
        if (presetName != null) {
            // Filling the box with the stored name means saving keeps that name unless the player
            // edits it.
            presetName.setValue(data.presets().get(row).name());
        }
        refreshPresetRows();
    }

    private void savePreset() {
        // Sends the selected slot and the typed name; the screen closes instead of updating its
        // own preset list.
        ModNetwork.sendToServer(new PlannerActionPacket(
                PlannerActionPacket.Action.SAVE_PRESET,
                selectedPreset,
                presetName.getValue(),
                List.of()));
        onClose();
    }

    private void loadPreset() {
        ModNetwork.sendToServer(new PlannerActionPacket(PlannerActionPacket.Action.LOAD_PRESET, selectedPreset, "", List.of()));
        onClose();
    }

    private void clearPreset() {
        ModNetwork.sendToServer(new PlannerActionPacket(PlannerActionPacket.Action.CLEAR_PRESET, selectedPreset, "", List.of()));
        onClose();
    }

    private void refreshStrategyRows() {
        List<PlannerOption> options = visibleOptions();
        // Java integer division truncates, so an empty list gives (0 - 1) / rows = 0; eleven
        // options with 5 rows give a last page of 2.
        int maxOptionPage = Math.max(0, (options.size() - 1) / rows);
        optionPage = Math.max(0, Math.min(optionPage, maxOptionPage));
        int maxPlanPage = Math.max(0, (plan.size() - 1) / rows);
        planPage = Math.max(0, Math.min(planPage, maxPlanPage));
        planPrevButton.active = planPage > 0;
        planNextButton.active = planPage < maxPlanPage;
        for (int i = 0; i < rows; i++) {
            int optionIndex = optionPage * rows + i;
            Button optionButton = optionButtons.get(i);
            // Rows past the end are hidden and disabled together, so an empty slot on the last
            // page cannot be clicked.
            optionButton.visible = optionIndex < options.size();
            optionButton.active = optionButton.visible;
            if (optionButton.visible) {
                PlannerOption option = options.get(optionIndex);
                optionButton.setMessage(rowLabel(option.skillName(), option.modeName(), option.defaultHeld(), optionIndex == selectedOption));
            }

            int planIndex = planPage * rows + i;
            Button planButton = planButtons.get(i);
            planButton.visible = planIndex < plan.size();
            planButton.active = planButton.visible;
            if (planButton.visible) {
                PlanEntry entry = plan.get(planIndex);
                planButton.setMessage(rowLabel(entry.skillName(), entry.modeName(), entry.held(), planIndex == selectedPlan));
            }
        }
    }

    private void refreshPresetRows() {
        for (int i = 0; i < presetButtons.size(); i++) {
            Button button = presetButtons.get(i);
            // Row buttons past the number of presets are hidden.
            if (i >= data.presets().size()) {
                button.visible = false;
                continue;
            }
            Preset preset = data.presets().get(i);
            String prefix = i == selectedPreset ? "> " : "";
            // Empty presets show a translated label; others show their entry count.
            String detail = preset.empty()
                    ? Component.translatable("troverhaul.screen.planner.empty").getString()
                    : preset.entries().size() + " entries";
            // The preset's stored index is shown one-based, so index 0 appears as [1].
            button.setMessage(Component.literal(prefix + "[" + (preset.index() + 1) + "] " + preset.name() + " - " + detail));
        }
    }

    private List<PlannerOption> visibleOptions() {
        // Lowercasing with the root locale keeps matching independent of the player's language
        // settings.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            // With no query the packet's list is used unchanged.
            return data.options();
        }
        // An option matches when the query is a substring of its skill name, mode name or skill
        // id, ignoring case.
        return data.options().stream()
                .filter(option -> option.skillName().toLowerCase(Locale.ROOT).contains(query)
                        || option.modeName().toLowerCase(Locale.ROOT).contains(query)
                        || option.skillId().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private Component rowLabel(String skillName, String modeName, boolean held, boolean selected) {
        String marker = selected ? "> " : "";
        String action = held ? "Hold" : "Tap";
        String text = marker + skillName + " / " + modeName + " [" + action + "]";
        // Text may use the column width less 12 pixels of padding, but never less than 20.
        int available = Math.max(20, columnWidth - 12);
        if (font.width(text) > available) {
            // Overlong labels are cut to fit the room left after the ellipsis's own width, then
            // "..." is appended, so the result still fits the button.
            text = font.plainSubstrByWidth(text, Math.max(10, available - font.width("..."))) + "...";
        }
        return Component.literal(text);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The frame drawn in render() serves as the background.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn first, then the headings, and super.render last so the widgets appear
        // on top of the panels.
        drawFrame(graphics);
        graphics.drawString(font, title, left + 12, top + 10, COLOR_TEXT);
        if (data.mode() == OpenPlannerScreenPacket.ScreenMode.STRATEGY) {
            graphics.drawString(font, Component.translatable("troverhaul.screen.planner.available"), left + 12, top + 29, COLOR_MUTED);
            graphics.drawString(font, Component.translatable("troverhaul.screen.planner.current"), rightColumn, top + 29, COLOR_MUTED);
            // Page numbers start 52 pixels before each column's right edge, or at its left edge
            // when the column is narrower.
            graphics.drawString(font, Component.translatable("troverhaul.screen.planner.option_page", optionPage + 1), left + 12 + Math.max(0, columnWidth - 52), top + 29, COLOR_MUTED);
            graphics.drawString(font, Component.translatable("troverhaul.screen.planner.plan_page", planPage + 1), rightColumn + Math.max(0, columnWidth - 52), top + 29, COLOR_MUTED);
        } else {
            graphics.drawString(font, Component.translatable("troverhaul.screen.planner.preset_hint"), left + 12, top + 29, COLOR_MUTED);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
        graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
        // A 24-pixel header band under the top border holds the title, followed by a one-pixel
        // accent line.
        graphics.fill(left + 1, top + 1, left + uiWidth - 1, top + 25, COLOR_HEADER);
        graphics.fill(left + 1, top + 25, left + uiWidth - 1, top + 26, COLOR_ACCENT);
        if (data.mode() == OpenPlannerScreenPacket.ScreenMode.STRATEGY) {
            // Strategy panels sit behind the row buttons and end at uiHeight - 53, just above the
            // action buttons at uiHeight - 50.
            graphics.fill(left + 8, top + 59, left + 16 + columnWidth, top + uiHeight - 53, COLOR_PANEL);
            graphics.fill(rightColumn - 4, top + 59, left + uiWidth - 8, top + uiHeight - 53, COLOR_PANEL);
        } else {
            graphics.fill(left + 8, top + 39, left + uiWidth - 8, top + uiHeight - 49, COLOR_PANEL);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
