/*
 * A client screen that walks the user through a drill-down built from one
 * OpenFamilyTransferScreenPacket: pick a family member, then a root category, then a leaf
 * category, then an ability. Picking an ability sends a FamilyTransferActionPacket to the server
 * and closes the screen. The current view, the selections, the scroll offset start and the filter
 * text are shared fields. A fixed pool of row buttons is relabelled by refreshRows from labels()
 * whenever the view, filter or scroll changes, and back() undoes one step at a time.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.FamilyTransferActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyTeleportScreenPacket.FamilyPlayer;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket.AbilityOption;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket.LeafCategory;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket.RootCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Client screen for picking a family member, then an ability category and an ability to transfer. */
public class FamilyTransferScreen extends Screen {
    /**
     * Eight row buttons are built once in init and reused for every view, so VISIBLE_ROWS caps how
     * many entries show per page.
     */
    private static final int UI_WIDTH = 380; private static final int UI_HEIGHT = 270; private static final int VISIBLE_ROWS = 8;
    /**
     * ARGB colours with a full-alpha top byte, so fills draw opaque.
     */
    private static final int COLOR_BG = 0xFF111821, COLOR_FRAME = 0xFF384656, COLOR_TEXT = 0xFFE8EEF5, COLOR_MUTED = 0xFFA9B3C0, COLOR_ACCENT = 0xFF65D6FF;

    /**
     * Array order sets both the row order in the LEAVES view and the lookup order in leafLabel.
     */
    private static final LeafSpec[] SKILL_LEAVES = {
        new LeafSpec(LeafCategory.SKILL_UNIQUE,"troverhaul.screen.family_transfer.category.unique"),
        new LeafSpec(LeafCategory.SKILL_EXTRA,"troverhaul.screen.family_transfer.category.extra"),
        new LeafSpec(LeafCategory.SKILL_COMMON,"troverhaul.screen.family_transfer.category.common"),
        new LeafSpec(LeafCategory.SKILL_INTRINSIC,"troverhaul.screen.family_transfer.category.intrinsic"),
        new LeafSpec(LeafCategory.SKILL_RESISTANCE,"troverhaul.screen.family_transfer.category.resistance")
    };
    private static final LeafSpec[] MAGIC_LEAVES = {
        new LeafSpec(LeafCategory.MAGIC_ASPECTUAL,"troverhaul.screen.family_transfer.category.aspectual"),
        new LeafSpec(LeafCategory.MAGIC_SUMMONING,"troverhaul.screen.family_transfer.category.summoning"),
        new LeafSpec(LeafCategory.MAGIC_SPIRITUAL,"troverhaul.screen.family_transfer.category.spiritual"),
        new LeafSpec(LeafCategory.MAGIC_MISC,"troverhaul.screen.family_transfer.category.miscellaneous")
    };
    /**
     * Views in drill-down order; a BATTLEWILL root skips LEAVES and goes straight to ABILITIES.
     */
    private enum View { PLAYERS, ROOTS, LEAVES, ABILITIES }
    private record LeafSpec(LeafCategory leaf, String labelKey) {}

    private final OpenFamilyTransferScreenPacket data;
    /**
     * Holds buttons by row slot, so select adds start to map a slot to an entry.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private View view = View.PLAYERS;
    /**
     * Selections stay null until chosen, and visibleAbilities treats a null root or leaf as no
     * restriction.
     */
    private FamilyPlayer selectedPlayer;
    private RootCategory selectedRoot;
    private LeafCategory selectedLeaf;
    /**
     * left and top are the panel origin set in init; start is the list index shown in the first
     * row.
     */
    private int left, top, start;
    /**
     * The filter is kept in a field so a second init run can restore the search box text; moveTo
     * and refreshRows null-check search and backButton in case they run before init.
     */
    private String abilityFilter = ""; private EditBox search; private Button backButton;

    public FamilyTransferScreen(OpenFamilyTransferScreenPacket data) {
        super(Component.translatable("troverhaul.screen.family_transfer.title"));
        this.data = data;
    }

    @Override protected void init() {
        // Clearing rowButtons keeps the list at exactly eight entries when init runs again, which
        // refreshRows relies on when it gets rows 0 to 7.
        left = (width - UI_WIDTH)/2; top = (height - UI_HEIGHT)/2; rowButtons.clear();
        search = addRenderableWidget(new EditBox(font,left+12,top+62,356,20,Component.translatable("troverhaul.screen.family_transfer.search")));
        search.setHint(Component.translatable("troverhaul.screen.family_transfer.search"));
        // The text is restored before a responder is attached, so restoring it doesn't reset
        // start.
        search.setValue(abilityFilter);
        // Any edit returns to the first page, since the old offset may not fit the filtered list.
        search.setResponder(value -> { abilityFilter = value; start = 0; refreshRows(); });
        for(int row=0; row<VISIBLE_ROWS; row++) {
            final int buttonRow = row;
            // The row number is copied into an effectively final local for the lambda; the button
            // holds a slot, not an entry.
            Button button = addRenderableWidget(Button.builder(Component.empty(),b->select(buttonRow)).bounds(left+12,top+92+row*21,356,19).build());
            rowButtons.add(button);
        }
        backButton = addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family_transfer.back"), button -> back()).bounds(left+12,top+UI_HEIGHT-30,176,20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(left+UI_WIDTH-188,top+UI_HEIGHT-30,176,20).build());
        refreshRows();
    }

    private void select(int row) {
        // Example: with start at 3, a click on row 2 selects entry 5; the bounds checks below drop
        // clicks on slots that point past the list.
        int index = start + row;
        switch(view) {
            case PLAYERS -> { if(index < 0 || index >= data.players().size()) return; selectedPlayer = data.players().get(index); moveTo(View.ROOTS); }
            // BATTLEWILL has no leaf step, so its leaf is set directly and the view jumps to
            // ABILITIES.
            case ROOTS -> { List<RootCategory> roots = visibleRoots(); if(index < 0 || index >= roots.size()) return; selectedRoot = roots.get(index); if(selectedRoot == RootCategory.BATTLEWILL) { selectedLeaf = LeafCategory.BATTLEWILL; moveTo(View.ABILITIES); } else moveTo(View.LEAVES); }
            case LEAVES -> { List<LeafSpec> leaves = visibleLeaves(); if(index < 0 || index >= leaves.size()) return; selectedLeaf = leaves.get(index).leaf(); moveTo(View.ABILITIES); }
            case ABILITIES -> {
                List<AbilityOption> abilities = visibleAbilities();
                if(index < 0 || index >= abilities.size() || selectedPlayer == null) return;
                // The screen closes right after sending, with no reply awaited.
                ModNetwork.sendToServer(new FamilyTransferActionPacket(abilities.get(index).id(), selectedPlayer.id()));
                onClose();
            }
        }
    }

    /**
     * Every step change starts at the top with an empty filter.
     */
    private void moveTo(View next) { view = next; start = 0; abilityFilter = ""; if(search != null) search.setValue(""); refreshRows(); }
    private void back() {
        switch(view) {
            case PLAYERS -> onClose();
            case ROOTS -> { selectedRoot = null; selectedLeaf = null; moveTo(View.PLAYERS); }
            case LEAVES -> { selectedLeaf = null; moveTo(View.ROOTS); }
            case ABILITIES -> {
                // Returns to ROOTS because the LEAVES step was skipped on the way in.
                if(selectedRoot == RootCategory.BATTLEWILL) { selectedLeaf = null; moveTo(View.ROOTS); }
                else { selectedLeaf = null; moveTo(View.LEAVES); }
            }
        }
    }

    private void refreshRows() {
        // The search box only shows and takes input in the ABILITIES view.
        if(search != null) { search.visible = view == View.ABILITIES; search.active = search.visible; }
        if(backButton != null) backButton.setMessage(Component.translatable(view == View.PLAYERS ? "gui.cancel" : "troverhaul.screen.family_transfer.back"));
        // start is clamped to 0..(entries - shown rows), so a filter that shrinks the list can't
        // leave the page past the end. For example, with eight shown rows, 20 entries allow start
        // up to 12, and 5 entries force it to 0.
        List<Component> labels = labels(); start = Math.max(0, Math.min(start, Math.max(0,labels.size()-visibleRows()))); int rowTop = rowTop();
        for(int row=0; row<VISIBLE_ROWS; row++) {
            // Buttons are repositioned because rowTop moves down in the ABILITIES view to make
            // room for the search box and leaf label.
            Button button = rowButtons.get(row); button.setX(left+12); button.setY(rowTop + row*21); int index=start+row;
            // Slots past the list end, or past the seventh row in ABILITIES, are hidden and
            // disabled so they can't be clicked.
            button.visible = row < visibleRows() && index < labels.size(); button.active = button.visible; if(button.visible) button.setMessage(labels.get(index));
        }
    }
    /**
     * Built fresh on each call, in the same order as the visible lists, so a label index equals
     * the entry index used by select.
     */
    private List<Component> labels() {
        List<Component> labels = new ArrayList<>();
        switch(view) {
            case PLAYERS -> data.players().forEach(player -> labels.add(Component.literal(player.name())));
            case ROOTS -> visibleRoots().forEach(root -> labels.add(rootLabel(root)));
            case LEAVES -> visibleLeaves().forEach(leaf -> labels.add(Component.translatable(leaf.labelKey())));
            // The costs are cast to int for the row text.
            case ABILITIES -> visibleAbilities().forEach(ability -> labels.add(Component.translatable("troverhaul.screen.family_transfer.ability_row", ability.name(), (int)ability.ownerCost(), (int)ability.targetCost())));
        }
        return labels;
    }

    private List<RootCategory> visibleRoots() {
        // Roots appear in enum order, and only those with at least one ability in the packet.
        List<RootCategory> roots = new ArrayList<>(); for(RootCategory root : RootCategory.values()) if(data.abilities().stream().anyMatch(ability -> ability.root() == root)) roots.add(root); return roots;
    }
    private List<LeafSpec> visibleLeaves() {
        // MAGIC uses the magic leaves; any other root uses the skill leaves, each kept only if
        // some ability has that leaf.
        LeafSpec[] specs = selectedRoot == RootCategory.MAGIC ? MAGIC_LEAVES : SKILL_LEAVES;
        List<LeafSpec> leaves = new ArrayList<>(); for(LeafSpec spec : specs) if(data.abilities().stream().anyMatch(ability -> ability.leaf() == spec.leaf())) leaves.add(spec); return leaves;
    }
    private List<AbilityOption> visibleAbilities() {
        // The query is trimmed and lower-cased with Locale.ROOT; for example "  Fire " becomes
        // "fire" and matches any ability whose name or id contains it.
        String query = abilityFilter.trim().toLowerCase(Locale.ROOT);
        return data.abilities().stream()
            .filter(ability -> selectedRoot == null || ability.root() == selectedRoot)
            .filter(ability -> selectedLeaf == null || ability.leaf() == selectedLeaf)
            .filter(ability -> query.isEmpty() || ability.name().toLowerCase(Locale.ROOT).contains(query) || ability.id().toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }
    private Component rootLabel(RootCategory root) { return switch(root) { case SKILL -> Component.translatable("troverhaul.screen.family_transfer.root.skill"); case MAGIC -> Component.translatable("troverhaul.screen.family_transfer.root.magic"); case BATTLEWILL -> Component.translatable("troverhaul.screen.family_transfer.root.battlewill"); }; }
    private Component leafLabel(LeafCategory leaf) {
        for(LeafSpec spec : SKILL_LEAVES) if(spec.leaf() == leaf) return Component.translatable(spec.labelKey());
        for(LeafSpec spec : MAGIC_LEAVES) if(spec.leaf() == leaf) return Component.translatable(spec.labelKey());
        // Leaves found in neither array, such as the BATTLEWILL leaf, fall back to the battlewill
        // root label.
        return Component.translatable("troverhaul.screen.family_transfer.root.battlewill");
    }
    /**
     * ABILITIES rows start lower, below the search box at top+62 and the leaf label at top+84.
     */
    private int rowTop() { return view == View.ABILITIES ? top + 92 : top + 66; }
    /** The ABILITIES view shows one row fewer so its lowest row stays clear of the bottom buttons. */
    private int visibleRows() { return view == View.ABILITIES ? VISIBLE_ROWS - 1 : VISIBLE_ROWS; }
    @Override public boolean mouseScrolled(double mouseX,double mouseY,double scrollX,double delta) {
        // Only a scroll inside the row area pages the list; anywhere else, the screen's default
        // scroll handling runs. Scrolling down gives a negative delta, so start - delta moves
        // toward later rows, and the clamp keeps a full page showing when possible: with eight
        // shown rows, 11 entries give a range of 0..3.
        int rowTop = rowTop(); if(mouseY < rowTop || mouseY >= rowTop+visibleRows()*21 || mouseX < left+12 || mouseX >= left+UI_WIDTH-12) return super.mouseScrolled(mouseX,mouseY,scrollX,delta);
        // The double result of Math.clamp is truncated by the int cast; for example start 2 and
        // delta -1.5 give 3.5, stored as 3.
        int count = labels().size(); start = (int)Math.clamp(start - delta, 0, Math.max(0,count-visibleRows())); refreshRows(); return true;
    }

    /**
     * Left empty so no default background is drawn; render paints the panel itself.
     */
    @Override public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}
    /**
     * Draws the panel fill and a one-pixel frame on each side, then the header texts; when the
     * current view has no entries, a notice is drawn where the first row would be. super.render
     * comes last so widgets draw over the panel.
     */
    @Override public void render(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){ graphics.fill(left,top,left+UI_WIDTH,top+UI_HEIGHT,COLOR_BG); graphics.fill(left,top,left+UI_WIDTH,top+1,COLOR_FRAME); graphics.fill(left,top+UI_HEIGHT-1,left+UI_WIDTH,top+UI_HEIGHT,COLOR_FRAME); graphics.fill(left,top,left+1,top+UI_HEIGHT,COLOR_FRAME); graphics.fill(left+UI_WIDTH-1,top,left+UI_WIDTH,top+UI_HEIGHT,COLOR_FRAME); graphics.drawString(font,title,left+8,top+8,COLOR_TEXT); graphics.drawString(font,subtitle(),left+12,top+26,COLOR_MUTED); if(selectedPlayer!=null) graphics.drawString(font,Component.translatable("troverhaul.screen.family_transfer.target",selectedPlayer.name()),left+12,top+42,COLOR_ACCENT); if(view==View.ABILITIES&&selectedLeaf!=null) graphics.drawString(font,leafLabel(selectedLeaf),left+12,top+84,COLOR_MUTED); if(labels().isEmpty()) graphics.drawString(font,Component.translatable("troverhaul.screen.family_transfer.no_entries"),left+12,rowTop(),COLOR_MUTED); super.render(graphics,mouseX,mouseY,partialTick);}
    /**
     * The LEAVES subtitle names magic for a MAGIC root and skill for any other root.
     */
    private Component subtitle() { return switch(view) { case PLAYERS -> Component.translatable("troverhaul.screen.family_transfer.select_player"); case ROOTS -> Component.translatable("troverhaul.screen.family_transfer.select_type"); case LEAVES -> Component.translatable(selectedRoot==RootCategory.MAGIC?"troverhaul.screen.family_transfer.select_magic_type":"troverhaul.screen.family_transfer.select_skill_type"); case ABILITIES -> Component.translatable("troverhaul.screen.family_transfer.select_ability"); }; }
    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
