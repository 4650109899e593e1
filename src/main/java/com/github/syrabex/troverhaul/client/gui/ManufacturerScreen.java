/*
 * Client screen for choosing a magic option from the opening packet's list and, in alteration
 * mode, an aspect as well, then sending a create, alter or clear action to the server and closing.
 * init sizes the panel to the window, builds a fixed pool of row buttons per column, restores any
 * stored alteration choice and then calls refreshRows. Every search edit, row click and page
 * change goes back through refreshRows. That method clamps the pages, relabels or hides the rows,
 * and turns the navigation and confirm buttons on or off. A magic selection is an index into the
 * search-filtered list, so search edits reset it.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.ManufacturerActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenManufacturerScreenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ManufacturerScreen extends Screen {

    private static final int MAX_UI_WIDTH = 420;
    private static final int MAX_UI_HEIGHT = 250;
    /**
     * Upper bound on the row count that init derives from the panel height; the lower bound is 2.
     */
    private static final int MAX_ROWS = 5;

    private static final int COLOR_BG_TOP = 0xFF10151C;
    private static final int COLOR_BG_BOTTOM = 0xFF18212B;
    private static final int COLOR_FRAME = 0xFF3A4656;
    private static final int COLOR_PANEL = 0xFF202B38;
    private static final int COLOR_TEXT = 0xFFE8EEF6;
    private static final int COLOR_MUTED = 0xFFAAB4C0;
    private static final int COLOR_ACCENT = 0xFF8EE6C6;

    /**
     * Carries the mode, the magic and aspect lists and the stored alteration ids; only read here.
     */
    private final OpenManufacturerScreenPacket data;
    /**
     * Reused across pages: refreshRows maps button i to list index page * rows + i.
     */
    private final List<Button> magicButtons = new ArrayList<>();
    /**
     * Stays empty outside alteration mode, so the aspect loop in refreshRows does nothing there.
     */
    private final List<Button> aspectButtons = new ArrayList<>();
    private EditBox search;
    private Button magicPrevButton;
    private Button magicNextButton;
    /**
     * Assigned only in alteration mode, which is why refreshRows null-checks the aspect page
     * buttons.
     */
    private Button aspectPrevButton;
    private Button aspectNextButton;
    private Button confirmButton;
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;
    private int rows;
    private int columnWidth;
    private int rightColumn;
    /**
     * Zero-based page; it may briefly go out of range in changeMagicPage before refreshRows clamps
     * it.
     */
    private int magicPage;
    private int aspectPage;
    /**
     * Index into visibleMagics(), the filtered list, not into data.magics(); -1 means nothing is
     * selected.
     */
    private int selectedMagic = -1;
    /**
     * Index into data.aspects(); -1 means nothing is selected.
     */
    private int selectedAspect = -1;

    public ManufacturerScreen(OpenManufacturerScreenPacket data) {
        super(Component.translatable(data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION
                ? "troverhaul.screen.manufacturer.alteration"
                : "troverhaul.screen.manufacturer.creation"));
        this.data = data;
    }

    @Override
    protected void init() {
        // Window minus a 6px margin on each side, capped at 420 and at least 1: a width of 300
        // gives 288, and 1000 gives 420.
        this.uiWidth = Math.min(MAX_UI_WIDTH, Math.max(1, this.width - 12));
        this.uiHeight = Math.min(MAX_UI_HEIGHT, Math.max(1, this.height - 12));
        // Height left after 128px of header and footer, divided by the 22px row pitch and kept
        // within 2..5: uiHeight 250 gives 122 / 22 = 5, 180 gives 2, and 100 gives 0, which is
        // raised to 2.
        this.rows = Math.max(2, Math.min(MAX_ROWS, Math.max(0, this.uiHeight - 128) / 22));
        this.left = (this.width - this.uiWidth) / 2;
        this.top = (this.height - this.uiHeight) / 2;
        // Two columns share the width after 12px side margins and a 12px gap: 420 gives (420 - 36)
        // / 2 = 192, and the right column starts 12 + 192 + 12 from left.
        this.columnWidth = Math.max(1, (this.uiWidth - 36) / 2);
        this.rightColumn = this.left + 24 + this.columnWidth;
        // init runs again when the window is resized, so the lists are emptied first; otherwise
        // they would still hold buttons from the earlier layout.
        this.magicButtons.clear();
        this.aspectButtons.clear();
        // In alteration mode the magic column shares the panel with the aspect column; in creation
        // mode it spans the full inner width.
        int magicWidth = this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION ? this.columnWidth : this.uiWidth - 24;

        this.search = this.addRenderableWidget(new EditBox(this.font, this.left + 12, this.top + 34, magicWidth, 18,
                Component.translatable("troverhaul.screen.manufacturer.search")));
        this.search.setHint(Component.translatable("troverhaul.screen.manufacturer.search"));
        // Any text change shifts the filtered indexes, so the page returns to 0 and the magic
        // selection is dropped.
        this.search.setResponder(value -> {
            this.magicPage = 0;
            this.selectedMagic = -1;
            this.refreshRows();
        });

        for (int i = 0; i < this.rows; i++) {
            int row = i;
            // Labels start empty; refreshRows fills them once the page and selection are known.
            this.magicButtons.add(this.addRenderableWidget(Button.builder(Component.empty(), button -> selectMagic(row))
                    .bounds(this.left + 12, this.top + 62 + i * 22, magicWidth, 20).build()));
        }
        if (this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION) {
            for (int i = 0; i < this.rows; i++) {
                int row = i;
                this.aspectButtons.add(this.addRenderableWidget(Button.builder(Component.empty(), button -> selectAspect(row))
                        .bounds(this.rightColumn, this.top + 62 + i * 22, this.columnWidth, 20).build()));
            }
        }

        // Navigation row sits 49px above the panel bottom, above the confirm row at 24px.
        int y = this.top + this.uiHeight - 49;
        // Half the column minus a 4px gap, at least 24; the next button takes the remainder so the
        // pair fills the column: 192 gives 94 and 94.
        int halfMagic = Math.max(24, (magicWidth - 4) / 2);
        this.magicPrevButton = this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.manufacturer.prev"), button -> changeMagicPage(-1))
                .bounds(this.left + 12, y, halfMagic, 20).build());
        this.magicNextButton = this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.manufacturer.next"), button -> changeMagicPage(1))
                .bounds(this.left + 16 + halfMagic, y, magicWidth - halfMagic - 4, 20).build());
        if (this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION) {
            // Column minus two 4px gaps, split into thirds; the clear button takes what is left:
            // 192 gives 61, 61 and 62.
            int actionWidth = Math.max(24, (this.columnWidth - 8) / 3);
            this.aspectPrevButton = this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.manufacturer.aspect_prev"), button -> changeAspectPage(-1))
                    .bounds(this.rightColumn, y, actionWidth, 20).build());
            this.aspectNextButton = this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.manufacturer.aspect_next"), button -> changeAspectPage(1))
                    .bounds(this.rightColumn + actionWidth + 4, y, actionWidth, 20).build());
            this.addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.manufacturer.clear"), button -> clearAlteration())
                    .bounds(this.rightColumn + actionWidth * 2 + 8, y, this.columnWidth - actionWidth * 2 - 8, 20).build());
        }

        int bottom = this.top + this.uiHeight - 24;
        // Confirm gets half of the inner width minus a 4px gap, and cancel gets the rest: uiWidth
        // 420 gives 196 and 196.
        int bottomWidth = Math.max(30, (this.uiWidth - 28) / 2);
        this.confirmButton = this.addRenderableWidget(Button.builder(Component.translatable(this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION
                        ? "troverhaul.screen.manufacturer.alter"
                        : "troverhaul.screen.manufacturer.create"), button -> confirm())
                .bounds(this.left + 12, bottom, bottomWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(this.left + 16 + bottomWidth, bottom, this.uiWidth - bottomWidth - 28, 20).build());

        // Stored selections and their pages are set first so that refreshRows clamps and labels
        // them; in the reverse order the first page would be shown with stale labels.
        selectStoredAlteration();
        refreshRows();
    }

    private void selectMagic(int row) {
        // Turns a button row into a list index, e.g. page 1, 5 rows, row 2 gives 7; rows past the
        // end of the list are ignored.
        int index = this.magicPage * this.rows + row;
        List<OpenManufacturerScreenPacket.MagicOption> options = this.visibleMagics();
        if (index >= 0 && index < options.size()) {
            this.selectedMagic = index;
            this.refreshRows();
        }
    }

    private void selectAspect(int row) {
        // Same mapping as selectMagic, checked against the unfiltered aspect list.
        int index = this.aspectPage * this.rows + row;
        if (index >= 0 && index < this.data.aspects().size()) {
            this.selectedAspect = index;
            this.refreshRows();
        }
    }

    /**
     * The delta is applied without a bound; refreshRows clamps the result and the selection is
     * cleared.
     */
    private void changeMagicPage(int delta) {
        this.magicPage += delta;
        this.selectedMagic = -1;
        this.refreshRows();
    }

    private void changeAspectPage(int delta) {
        this.aspectPage += delta;
        this.selectedAspect = -1;
        this.refreshRows();
    }

    /**
     * Re-checks the selection against the current filtered list before sending. Alteration needs
     * both a magic and an aspect and sends ALTER_MAGIC with the skill and aspect ids. Creation
     * sends CREATE_MAGIC with an empty aspect id. Either way the screen closes afterwards.
     */
    private void confirm() {
        List<OpenManufacturerScreenPacket.MagicOption> options = this.visibleMagics();
        if (this.selectedMagic < 0 || this.selectedMagic >= options.size()) {
            return;
        }
        var magic = options.get(this.selectedMagic);
        if (this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION) {
            if (this.selectedAspect < 0 || this.selectedAspect >= this.data.aspects().size()) {
                return;
            }
            var aspect = this.data.aspects().get(this.selectedAspect);
            ModNetwork.sendToServer(new ManufacturerActionPacket(ManufacturerActionPacket.Action.ALTER_MAGIC, magic.skillId(), aspect.id()));
        } else {
            ModNetwork.sendToServer(new ManufacturerActionPacket(ManufacturerActionPacket.Action.CREATE_MAGIC, magic.skillId(), ""));
        }
        this.onClose();
    }

    private void clearAlteration() {
        // Sent regardless of any selection, with both ids empty.
        ModNetwork.sendToServer(new ManufacturerActionPacket(ManufacturerActionPacket.Action.CLEAR_ALTERATION, "", ""));
        this.onClose();
    }

    private void refreshRows() {
        List<OpenManufacturerScreenPacket.MagicOption> options = this.visibleMagics();
        // Last page index: 12 options with 5 rows give 11 / 5 = 2; with 0 options, -1 / 5
        // truncates to 0.
        int maxMagicPage = Math.max(0, (options.size() - 1) / this.rows);
        int maxAspectPage = Math.max(0, (this.data.aspects().size() - 1) / this.rows);
        this.magicPage = Math.max(0, Math.min(this.magicPage, maxMagicPage));
        this.aspectPage = Math.max(0, Math.min(this.aspectPage, maxAspectPage));
        this.magicPrevButton.active = this.magicPage > 0;
        this.magicNextButton.active = this.magicPage < maxMagicPage;
        if (this.aspectPrevButton != null) {
            this.aspectPrevButton.active = this.aspectPage > 0;
        }
        if (this.aspectNextButton != null) {
            this.aspectNextButton.active = this.aspectPage < maxAspectPage;
        }
        // Same validity test that confirm() applies, so the button is live only when a click would
        // actually send.
        this.confirmButton.active = this.selectedMagic >= 0 && this.selectedMagic < options.size()
                && (this.data.mode() != OpenManufacturerScreenPacket.ScreenMode.ALTERATION || (this.selectedAspect >= 0 && this.selectedAspect < this.data.aspects().size()));

        for (int i = 0; i < this.magicButtons.size(); i++) {
            int index = this.magicPage * this.rows + i;
            Button button = this.magicButtons.get(i);
            // Buttons past the end of the list are hidden and also made inactive so they cannot be
            // clicked.
            button.visible = index < options.size();
            button.active = button.visible;
            if (button.visible) {
                var option = options.get(index);
                button.setMessage(Component.literal(magicLabel(option, index == this.selectedMagic)));
            }
        }
        for (int i = 0; i < this.aspectButtons.size(); i++) {
            int index = this.aspectPage * this.rows + i;
            Button button = this.aspectButtons.get(i);
            button.visible = index < this.data.aspects().size();
            button.active = button.visible;
            if (button.visible) {
                var option = this.data.aspects().get(index);
                // A selected aspect is marked with "> " and its label is cut to fit the column
                // minus 12px of padding.
                button.setMessage(Component.literal(fitLabel((index == this.selectedAspect ? "> " : "") + option.name(), this.columnWidth - 12)));
            }
        }
    }

    private List<OpenManufacturerScreenPacket.MagicOption> visibleMagics() {
        // search is null until init creates the box. Matching is a case-insensitive substring test
        // on the name, aspect or skill id.
        String query = this.search == null ? "" : this.search.getValue().toLowerCase(Locale.ROOT).trim();
        if (query.isEmpty()) {
            // An empty query returns the packet's own list, so its indexes match data.magics().
            return this.data.magics();
        }
        return this.data.magics().stream()
                .filter(option -> option.name().toLowerCase(Locale.ROOT).contains(query)
                        || option.aspect().toLowerCase(Locale.ROOT).contains(query)
                        || option.skillId().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private String magicLabel(OpenManufacturerScreenPacket.MagicOption option, boolean selected) {
        String marker = selected ? "> " : "";
        // State tag: "known" if owned, else "created" if created, else the aspect name; owned and
        // created together give "created" through the check below.
        String state = option.owned() ? "known" : (option.created() ? "created" : option.aspect());
        if (option.owned() && option.created()) {
            state = "created";
        }
        // Must match magicWidth in init so the label fits its button.
        int width = this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION ? this.columnWidth : this.uiWidth - 24;
        return fitLabel(marker + option.name() + " [" + state + "]", width - 12);
    }

    private String fitLabel(String text, int availableWidth) {
        // Returns the text unchanged if it fits within at least 20px. Otherwise it cuts the text
        // to that width minus the width of "..." (at least 10px) and appends "...".
        int available = Math.max(20, availableWidth);
        return this.font.width(text) <= available
                ? text
                : this.font.plainSubstrByWidth(text, Math.max(10, available - this.font.width("..."))) + "...";
    }

    /**
     * Only in alteration mode, takes the first magic and the first aspect whose ids match the
     * stored alteration. Each page is derived from the index, e.g. index 7 with 5 rows gives page
     * 1. The search is still empty at this point, so the magic indexes match visibleMagics().
     */
    private void selectStoredAlteration() {
        if (this.data.mode() != OpenManufacturerScreenPacket.ScreenMode.ALTERATION) {
            return;
        }
        for (int i = 0; i < this.data.magics().size(); i++) {
            if (this.data.magics().get(i).skillId().equals(this.data.alteredSkillId())) {
                this.selectedMagic = i;
                this.magicPage = i / this.rows;
                break;
            }
        }
        for (int i = 0; i < this.data.aspects().size(); i++) {
            if (this.data.aspects().get(i).id().equals(this.data.alteredAspect())) {
                this.selectedAspect = i;
                this.aspectPage = i / this.rows;
                break;
            }
        }
    }

    /**
     * Left empty so the base render does not draw the background again over the panel; render()
     * draws it once, first.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the base background once, then the gradient panel, outline, inner panel, title and
        // column labels; super.render at the end draws the widgets on top.
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fillGradient(this.left, this.top, this.left + this.uiWidth, this.top + this.uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        guiGraphics.renderOutline(this.left, this.top, this.uiWidth, this.uiHeight, COLOR_FRAME);
        guiGraphics.fill(this.left + 8, this.top + 30, this.left + this.uiWidth - 8, this.top + this.uiHeight - 52, COLOR_PANEL);
        guiGraphics.drawString(this.font, this.title, this.left + 12, this.top + 11, COLOR_TEXT, false);
        if (this.data.mode() == OpenManufacturerScreenPacket.ScreenMode.ALTERATION) {
            guiGraphics.drawString(this.font, Component.translatable("troverhaul.screen.manufacturer.magic"), this.left + 12, this.top + 53, COLOR_ACCENT, false);
            guiGraphics.drawString(this.font, Component.translatable("troverhaul.screen.manufacturer.aspect"), this.rightColumn, this.top + 53, COLOR_ACCENT, false);
        } else {
            guiGraphics.drawString(this.font, Component.translatable("troverhaul.screen.manufacturer.magic"), this.left + 12, this.top + 53, COLOR_ACCENT, false);
        }
        // Tests the unfiltered list, so a search with no matches shows empty rows rather than this
        // message.
        if (this.data.magics().isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("troverhaul.screen.manufacturer.empty"), this.left + this.uiWidth / 2, this.top + this.uiHeight / 2, COLOR_MUTED);
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
