/*
 * Shows a family's members from an OpenFamilyScreenPacket. In owner MANAGE mode it also lets the
 * owner change the selected member's role, remove them, and toggle their permissions and ask
 * flags. Every change goes to the server as an UpdateFamilySettingsPacket; the screen never edits
 * its own member data. New state only appears when updateData receives a fresh packet, which
 * rebuilds all widgets but keeps the selected member (by id) and the scroll position. Clicking a
 * row sets the screen's selected index, which enables and relabels the toggle buttons, and tick
 * asks the server for a refresh on a fixed interval.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.github.syrabex.troverhaul.network.UpdateFamilySettingsPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FamilyManagementScreen extends Screen {
    private static final int UI_WIDTH = 430;
    private static final int UI_HEIGHT = 270;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 42;
    private static final int BUTTON_HEIGHT = 20;
    private static final int COLOR_BG_TOP = 0xFF0D1118;
    private static final int COLOR_BG_BOTTOM = 0xFF151B24;
    private static final int COLOR_FRAME = 0xFF303845;
    private static final int COLOR_PANEL = 0xFF1B222D;
    private static final int COLOR_ACCENT = 0xFF8AC6D1;
    private static final int COLOR_ONLINE = 0xFF62D26F;
    private static final int COLOR_OFFLINE = 0xFF777F8B;
    private static final int COLOR_TEXT = 0xFFE8EEF5;
    private static final int COLOR_MUTED = 0xFFA9B3C0;
    private static final int COLOR_TOGGLE_ON = 0xFF67E07A;
    private static final int COLOR_TOGGLE_OFF = 0xFFFF7474;
    private static final int COLOR_ROW = 0xFF222B38;
    private static final int COLOR_ROW_HOVER = 0xFF2D394A;
    private static final int COLOR_ROW_SELECTED = 0xFF395064;
    /**
     * Counted in tick(): once refreshTicks reaches this, a REFRESH request is sent and the counter
     * restarts at zero.
     */
    private static final int LIVE_REFRESH_TICKS = 40;
    private static final int FEEDBACK_TICKS = 50;

    /**
     * Must list permissions in the same order init calls addPermissionButton, because
     * updateToggleButtons labels button i with entry i; reordering only one of them would put the
     * wrong permission's state on a button.
     */
    private static final FamilyData.Permission[] PERMISSION_ORDER = new FamilyData.Permission[]{
            FamilyData.Permission.AID, FamilyData.Permission.TELEPORT, FamilyData.Permission.SUMMON,
            FamilyData.Permission.MANA, FamilyData.Permission.EMERGENCY, FamilyData.Permission.SPIRIT_SUSTAIN
    };
    /**
     * Paired by position with askButtons, the same way PERMISSION_ORDER is paired with
     * permissionButtons.
     */
    private static final FamilyData.Permission[] ASK_ORDER = new FamilyData.Permission[]{
            FamilyData.Permission.AID, FamilyData.Permission.SUMMON, FamilyData.Permission.MANA
    };

    /**
     * Not final because updateData swaps in each newer packet.
     */
    private OpenFamilyScreenPacket data;
    private final List<Button> permissionButtons = new ArrayList<>();
    private final List<Button> askButtons = new ArrayList<>();
    private MemberList list;
    /**
     * Index into data.members() and into the list's children, which init builds in the same order;
     * -1 means nothing is selected.
     */
    private int selected = -1;
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;
    /**
     * Keeps counting across updateData rebuilds, since neither init nor updateData resets it.
     */
    private int refreshTicks;
    private Component feedback = Component.empty();
    private int feedbackTicks;
    private int feedbackColor = COLOR_MUTED;

    public FamilyManagementScreen(OpenFamilyScreenPacket data) {
        super(Component.translatable("troverhaul.screen.family.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        // Must run first: every widget position below is computed from left, top, uiWidth and
        // uiHeight.
        layout();
        // init runs again on resize and from updateData. Without clearing, these lists would still
        // hold the old, detached buttons at the indexes updateToggleButtons relabels.
        permissionButtons.clear();
        askButtons.clear();
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose()).bounds(left + uiWidth - 22, top + 4, 16, 16).build());
        // Owner MANAGE mode reserves 108 px at the bottom for three rows of controls; every other
        // case reserves 38 px for a single row.
        int bottomControls = data.mode() == OpenFamilyScreenPacket.ScreenMode.MANAGE && data.ownerView() ? 108 : 38;
        int listX = left + 12;
        int listY = top + HEADER_HEIGHT + 28;
        int listW = uiWidth - 24;
        // Example at full size in owner MANAGE mode: 270 - 24 - 108 - 34 = 104 px, room for about
        // two and a half 42 px rows. In other modes it is 270 - 24 - 38 - 34 = 174 px.
        int listH = uiHeight - HEADER_HEIGHT - bottomControls - 34;
        list = new MemberList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
        list.setX(listX);
        for (int i = 0; i < data.members().size(); i++) {
            // Each entry keeps its index so a click can be mapped back to data.members().
            list.children().add(new MemberEntry(i, data.members().get(i)));
        }
        addRenderableWidget(list);

        int y = top + uiHeight - bottomControls + 8;
        if (data.mode() == OpenFamilyScreenPacket.ScreenMode.MANAGE && data.ownerView()) {
            // Five columns with 6 px gaps. At uiWidth 430, w = 388 / 5 = 77, so the row spans 12 +
            // 5*77 + 4*6 = 421 px.
            int w = (uiWidth - 42) / 5;
            // Role and remove act through selectedMember, so with no selection a click does
            // nothing. Unlike the toggles, these two buttons are never deactivated.
            addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family.role"), button -> selectedMember(member ->
                    send(UpdateFamilySettingsPacket.Action.CYCLE_ROLE, member.id(), null))).bounds(left + 12, y, w, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family.remove"), button -> selectedMember(member ->
                    send(UpdateFamilySettingsPacket.Action.REMOVE_MEMBER, member.id(), null))).bounds(left + 18 + w, y, w, BUTTON_HEIGHT).build());
            addAskButton(FamilyData.Permission.AID, left + 24 + w * 2, y, w);
            addAskButton(FamilyData.Permission.SUMMON, left + 30 + w * 3, y, w);
            addAskButton(FamilyData.Permission.MANA, left + 36 + w * 4, y, w);
            int py = y + BUTTON_HEIGHT + 6;
            int pw = (uiWidth - 42) / 5;
            addPermissionButton(FamilyData.Permission.AID, left + 12, py, pw);
            addPermissionButton(FamilyData.Permission.TELEPORT, left + 18 + pw, py, pw);
            addPermissionButton(FamilyData.Permission.SUMMON, left + 24 + pw * 2, py, pw);
            addPermissionButton(FamilyData.Permission.MANA, left + 30 + pw * 3, py, pw);
            addPermissionButton(FamilyData.Permission.EMERGENCY, left + 36 + pw * 4, py, pw);
            // The sixth permission gets its own full-width third row.
            addPermissionButton(FamilyData.Permission.SPIRIT_SUSTAIN, left + 12, py + BUTTON_HEIGHT + 6, uiWidth - 24);
            // Sets the initial active state and labels. With no selection, every toggle stays
            // inactive and shows its placeholder OFF label.
            updateToggleButtons();
        } else if (data.mode() == OpenFamilyScreenPacket.ScreenMode.SETTINGS) {
            // Two half-width buttons: at uiWidth 430 each is (430 - 30) / 2 = 200 px, with a 6 px
            // gap between them.
            addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family.refresh"), button ->
                    refresh()).bounds(left + 12, y, (uiWidth - 30) / 2, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button ->
                    onClose()).bounds(left + 18 + (uiWidth - 30) / 2, y, (uiWidth - 30) / 2, BUTTON_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button ->
                    onClose()).bounds(left + 12, y, uiWidth - 24, BUTTON_HEIGHT).build());
        }
    }

    private void addPermissionButton(FamilyData.Permission permission, int x, int y, int w) {
        // Starts with an OFF placeholder label; updateToggleButtons writes the real state once a
        // member is selected.
        Button button = Button.builder(permissionLabel(permission, false), clicked -> selectedMember(member -> {
            // The flipped local value only drives the feedback message. The member's data is
            // unchanged here and only changes when the next packet arrives.
            boolean enabled = !permissionAllowed(member, permission);
            showFeedback(permissionLabel(permission, enabled), enabled);
            send(UpdateFamilySettingsPacket.Action.TOGGLE_PERMISSION, member.id(), permission);
        })).bounds(x, y, w, BUTTON_HEIGHT).build();
        permissionButtons.add(button);
        addRenderableWidget(button);
    }

    private void addAskButton(FamilyData.Permission permission, int x, int y, int w) {
        Button button = Button.builder(askLabel(permission, false), clicked -> selectedMember(member -> {
            boolean enabled = !askAllowed(member, permission);
            showFeedback(askLabel(permission, enabled), enabled);
            send(UpdateFamilySettingsPacket.Action.TOGGLE_MEMBER_ASK, member.id(), permission);
        })).bounds(x, y, w, BUTTON_HEIGHT).build();
        askButtons.add(button);
        addRenderableWidget(button);
    }

    private void send(UpdateFamilySettingsPacket.Action action, UUID id, FamilyData.Permission permission) {
        // Tags every request with the screen's current mode.
        ModNetwork.sendToServer(new UpdateFamilySettingsPacket(action, id, permission, data.mode()));
    }

    private void refresh() {
        // A refresh names no member and no permission.
        ModNetwork.sendToServer(new UpdateFamilySettingsPacket(UpdateFamilySettingsPacket.Action.REFRESH, null, null, data.mode()));
    }

    private void selectedMember(Consumer<OpenFamilyScreenPacket.Member> consumer) {
        // Guards against an index that no longer fits, for example -1 or a list that has shrunk.
        if (selected < 0 || selected >= data.members().size()) {
            return;
        }
        consumer.accept(data.members().get(selected));
    }

    /**
     * Also reached from MemberList.setSelected, so a row click refreshes the toggle buttons.
     */
    private void setSelected(int selected) {
        this.selected = selected;
        updateToggleButtons();
    }

    /**
     * Rejects a packet for a different owner, mode or owner/member view. Only a packet matching
     * all three counts as an update of this screen.
     */
    public boolean acceptsUpdate(OpenFamilyScreenPacket update) {
        return data.ownerId().equals(update.ownerId())
                && data.mode() == update.mode()
                && data.ownerView() == update.ownerView();
    }

    public void updateData(OpenFamilyScreenPacket update) {
        // Captured before data is replaced, because the old index means nothing in the new member
        // list: the member may have moved or gone, in which case findMember returns -1.
        UUID selectedId = selectedMemberId();
        // list is still null if init has not run yet.
        double scrollAmount = list == null ? 0.0D : list.getScrollAmount();
        data = update;
        selected = findMember(selectedId);
        // Rebuilding creates a new MemberList, so the scroll and selection saved above must be
        // reapplied afterwards.
        clearWidgets();
        init();
        if (selected >= 0 && list != null) {
            // Going through the list also calls back into setSelected, so the toggle labels
            // reflect the new packet's values. The index is valid because the list was just built
            // from the same members.
            list.setSelected(list.children().get(selected));
        }
        if (list != null) {
            list.setScrollAmount(scrollAmount);
        }
    }

    private UUID selectedMemberId() {
        return selected >= 0 && selected < data.members().size() ? data.members().get(selected).id() : null;
    }

    private int findMember(UUID memberId) {
        if (memberId == null) {
            // A null id means nothing was selected before the update.
            return -1;
        }
        for (int i = 0; i < data.members().size(); i++) {
            if (memberId.equals(data.members().get(i).id())) {
                return i;
            }
        }
        return -1;
    }

    public void tick() {
        if (feedbackTicks > 0) {
            // Counts down the feedback line's remaining lifetime; render hides it once this
            // reaches zero.
            feedbackTicks--;
        }
        refreshTicks++;
        // With refreshTicks starting at 0, the first REFRESH goes out on the 40th call after the
        // screen opens.
        if (refreshTicks >= LIVE_REFRESH_TICKS) {
            refreshTicks = 0;
            refresh();
        }
    }

    /**
     * Intentionally empty: no dimming or blur is drawn behind the window, whose own frame is
     * painted in render.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFrame(graphics);
        graphics.drawString(this.font, titleForMode(), left + 8, top + 8, COLOR_TEXT);
        graphics.drawString(this.font, Component.translatable("troverhaul.screen.family.owner", data.ownerName()), left + 14, top + HEADER_HEIGHT + 8, COLOR_MUTED);
        if (feedbackTicks > 0) {
            graphics.drawString(this.font, feedback, left + 14, top + uiHeight - 16, feedbackColor);
        }
        if (data.mode() == OpenFamilyScreenPacket.ScreenMode.SETTINGS) {
            graphics.drawString(this.font, Component.translatable(data.ownerView()
                    ? "troverhaul.screen.family.settings.owner"
                    : "troverhaul.screen.family.settings.member"), left + 190, top + HEADER_HEIGHT + 8, COLOR_MUTED);
        }
        // Widgets are drawn after the frame and text so they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private Component titleForMode() {
        // Builds the key from the mode name, e.g. MANAGE gives
        // "troverhaul.screen.family.title.manage". Locale.ROOT keeps the lower-casing independent
        // of the user's locale.
        return Component.translatable("troverhaul.screen.family.title." + data.mode().name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void layout() {
        // Clamps the window between 300 and 430 px wide, keeping a 10 px margin when possible.
        // Width 380 gives 360; width 1000 gives 430; width 250 gives 300, which is wider than the
        // screen, so left becomes -25.
        uiWidth = Math.min(UI_WIDTH, Math.max(300, width - 20));
        uiHeight = Math.min(UI_HEIGHT, Math.max(200, height - 20));
        left = (width - uiWidth) / 2;
        top = (height - uiHeight) / 2;
    }

    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
        graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
        // Panel behind the list starts 5 px above the list's top. It ends higher in owner MANAGE
        // mode to clear the three rows of controls.
        graphics.fill(left + 10, top + HEADER_HEIGHT + 23, left + uiWidth - 10, top + uiHeight - (data.mode() == OpenFamilyScreenPacket.ScreenMode.MANAGE && data.ownerView() ? 102 : 42), COLOR_PANEL);
    }

    private String shortName(String text, int width) {
        // If the text is too wide, it is cut to the width minus that of "..." (at least 4 px) and
        // "..." is appended, so the result can slightly exceed width when width is very small.
        return this.font.width(text) > width ? this.font.plainSubstrByWidth(text, Math.max(4, width - this.font.width("...")) ) + "..." : text;
    }

    private String fmt(double value) {
        // Rounds to a whole number using HALF_UP, e.g. 12.5 gives "13". Locale.ROOT avoids
        // locale-specific digits.
        return String.format(java.util.Locale.ROOT, "%.0f", value);
    }

    private void showFeedback(Component label, boolean enabled) {
        // A plain English suffix appended to the translated toggle label; shown for FEEDBACK_TICKS
        // ticks in the colour set below.
        feedback = Component.literal(label.getString() + (enabled ? " enabled" : " disabled"));
        feedbackColor = enabled ? COLOR_TOGGLE_ON : COLOR_TOGGLE_OFF;
        feedbackTicks = FEEDBACK_TICKS;
    }

    private Component permissionLabel(FamilyData.Permission permission, boolean enabled) {
        return Component.literal(shortPermissionName(permission) + " " + (enabled ? "ON" : "OFF"));
    }

    private Component askLabel(FamilyData.Permission permission, boolean enabled) {
        return Component.literal("Ask " + shortPermissionName(permission) + " " + (enabled ? "ON" : "OFF"));
    }

    private String shortPermissionName(FamilyData.Permission permission) {
        // Lower-cased enum name selects the translation key, e.g. SPIRIT_SUSTAIN gives
        // "...permission.spirit_sustain".
        return Component.translatable("troverhaul.screen.family.permission." + permission.name().toLowerCase(java.util.Locale.ROOT)).getString();
    }

    private void updateToggleButtons() {
        OpenFamilyScreenPacket.Member member = selected >= 0 && selected < data.members().size() ? data.members().get(selected) : null;
        for (Button button : permissionButtons) {
            // With no valid selection every toggle is inactive, and the labels keep whatever they
            // last showed.
            button.active = member != null;
        }
        for (Button button : askButtons) {
            button.active = member != null;
        }
        if (member == null) {
            return;
        }
        int i = 0;
        for (FamilyData.Permission permission : PERMISSION_ORDER) {
            // Outside owner MANAGE mode both button lists are empty, so this guard skips every
            // label update.
            if (i < permissionButtons.size()) {
                permissionButtons.get(i).setMessage(permissionLabel(permission, permissionAllowed(member, permission)));
            }
            i++;
        }
        i = 0;
        for (FamilyData.Permission permission : ASK_ORDER) {
            if (i < askButtons.size()) {
                askButtons.get(i).setMessage(askLabel(permission, askAllowed(member, permission)));
            }
            i++;
        }
    }

    private boolean permissionAllowed(OpenFamilyScreenPacket.Member member, FamilyData.Permission permission) {
        // Having no default, this switch expression must cover every Permission constant, so
        // adding one forces an update here.
        return switch (permission) {
            case AID -> member.aid();
            case TELEPORT -> member.teleport();
            case SUMMON -> member.summon();
            case MANA -> member.mana();
            case EMERGENCY -> member.emergency();
            case SPIRIT_SUSTAIN -> member.spiritSustain();
        };
    }

    private boolean askAllowed(OpenFamilyScreenPacket.Member member, FamilyData.Permission permission) {
        // Only AID, SUMMON and MANA have ask flags; every other permission reads as not allowed.
        return switch (permission) {
            case AID -> member.askAid();
            case SUMMON -> member.askSummon();
            case MANA -> member.askMana();
            default -> false;
        };
    }

    private class MemberList extends ObjectSelectionList<MemberEntry> {
        MemberList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
            super(minecraft, width, height, y, rowHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 px inside the list's right edge instead of the default
            // position.
            return this.getX() + this.width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows fill the list minus 10 px, never narrower than 20 px.
            return Math.max(20, this.width - 10);
        }

        @Override
        public void setSelected(MemberEntry entry) {
            super.setSelected(entry);
            // A null entry clears the list's highlight but leaves the screen's selected index
            // unchanged.
            if (entry != null) {
                FamilyManagementScreen.this.setSelected(entry.index);
            }
        }
    }

    private class MemberEntry extends ObjectSelectionList.Entry<MemberEntry> {
        private final int index;
        private final OpenFamilyScreenPacket.Member member;

        MemberEntry(int index, OpenFamilyScreenPacket.Member member) {
            this.index = index;
            this.member = member;
        }

        @Override
        public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Compares against the screen's current list, so the highlight follows
            // list.setSelected.
            boolean selectedRow = list.getSelected() == this;
            // Leaves the row's last pixel line unfilled as a separator. Selected takes priority
            // over hovered.
            graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW);
            // A 6x6 px status square: green when online, grey otherwise.
            graphics.fill(x + 6, y + 7, x + 12, y + 13, member.online() ? COLOR_ONLINE : COLOR_OFFLINE);
            String type = member.player() ? "Player" : member.spirit() ? "Spirit" : "Mob";
            // Reserves 110 px on the right so the name stays clear of the flag column drawn at
            // entryWidth - 54.
            String name = shortName(member.name() + "  " + type + "  " + member.role().name(), entryWidth - 110);
            graphics.drawString(font, name, x + 18, y + 5, COLOR_TEXT);
            if (member.online()) {
                String stats = "HP " + fmt(member.health()) + "/" + fmt(member.maxHealth())
                        + "  MP " + fmt(member.magicules()) + "/" + fmt(member.maxMagicules());
                graphics.drawString(font, shortName(stats, entryWidth - 20), x + 18, y + 17, COLOR_MUTED);
                String place = shortName(member.dimension() + "  " + fmt(member.x()) + ", " + fmt(member.y()) + ", " + fmt(member.z()), entryWidth - 20);
                graphics.drawString(font, place, x + 18, y + 29, COLOR_MUTED);
            } else {
                // Offline members show a single line instead of stats and position.
                graphics.drawString(font, Component.translatable("troverhaul.screen.family.offline"), x + 18, y + 18, COLOR_MUTED);
            }
            if (data.ownerView() && data.mode() == OpenFamilyScreenPacket.ScreenMode.MANAGE) {
                graphics.drawString(font, Component.translatable("troverhaul.screen.family.actions"), x + entryWidth - 54, y + 6, COLOR_ACCENT);
                // One character per permission in PERMISSION_ORDER: a letter when granted, "-"
                // when not. For example, aid and mana only gives "A--M--"; the asks use lower case
                // in ASK_ORDER, e.g. "a-m".
                String perms = (member.aid() ? "A" : "-") + (member.teleport() ? "T" : "-")
                        + (member.summon() ? "S" : "-") + (member.mana() ? "M" : "-")
                        + (member.emergency() ? "E" : "-") + (member.spiritSustain() ? "P" : "-");
                String asks = (member.askAid() ? "a" : "-") + (member.askSummon() ? "s" : "-") + (member.askMana() ? "m" : "-");
                graphics.drawString(font, perms + "  " + asks, x + entryWidth - 54, y + 20, COLOR_MUTED);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Routes selection through the list so the screen's index and toggle buttons update;
            // returning true consumes the click.
            list.setSelected(this);
            return true;
        }

        @Override
        public net.minecraft.network.chat.Component getNarration() {
            return Component.literal(member.name());
        }
    }
}
