/*
 * Client-side screen that turns an open-screen packet into a family teleport choice and sends the
 * chosen action back to the server. It has two phases held in the mode field: a main page of
 * action buttons, and a scrollable list of the packet's players with Select and Back buttons. Each
 * phase change clears all widgets and re-runs init, so the widgets always match the current mode
 * and the layout is recomputed from the window size. A click on a list row goes through
 * PlayerList.setSelected into the screen's selected index, which turns on the Select button and
 * later picks the target sent to the server.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.network.FamilyTeleportActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyTeleportScreenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FamilyTeleportScreen extends Screen {
    private static final int UI_WIDTH = 280;
    private static final int UI_HEIGHT = 210;
    private static final int HEADER_HEIGHT = 24;

    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int ROW_HEIGHT = 22;

    private static final int COLOR_BG_TOP = 0xFF0D1118;
    private static final int COLOR_BG_BOTTOM = 0xFF151B24;
    private static final int COLOR_FRAME = 0xFF303845;
    private static final int COLOR_PANEL = 0xFF1B222D;
    private static final int COLOR_PANEL_HEADER_TOP = 0xFF263141;
    private static final int COLOR_PANEL_HEADER_BOTTOM = 0xFF202A38;
    private static final int COLOR_ACCENT = 0xFF8AC6D1;
    private static final int COLOR_TEXT = 0xFFE8EEF5;
    private static final int COLOR_MUTED = 0xFFA9B3C0;
    private static final int COLOR_ROW = 0xFF222B38;
    private static final int COLOR_ROW_HOVER = 0xFF2D394A;
    private static final int COLOR_ROW_SELECTED = 0xFF395064;

    /**
     * Source of the player list; the indexes kept in entries and in selected point into
     * data.players().
     */
    private final OpenFamilyTeleportScreenPacket data;
    /**
     * Kept across init calls, so a re-init (for example after a resize) rebuilds the same phase
     * instead of going back to the main page.
     */
    private Mode mode = Mode.MAIN;
    private PlayerList playerList;
    private Button selectButton;
    /**
     * -1 means no row is chosen; selectPlayer does nothing until a valid index is set here.
     */
    private int selected = -1;
    /**
     * left, top, uiWidth and uiHeight are written only by layout and must be set before any widget
     * coordinates are worked out.
     */
    private int left;
    private int top;
    private int uiWidth;
    private int uiHeight;

    public FamilyTeleportScreen(OpenFamilyTeleportScreenPacket data) {
        super(Component.translatable("troverhaul.screen.family_teleport.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        super.init();
        layout();
        if (mode == Mode.MAIN) {
            initMain();
        } else {
            initPlayerList();
        }
    }

    private void initMain() {
        int x = left + 20;
        // Buttons start 20px below the header line and are inset 20px on each side.
        int y = top + HEADER_HEIGHT + 20;
        int w = uiWidth - 40;

        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family_teleport.mobs"), button -> {
            ModNetwork.sendToServer(new FamilyTeleportActionPacket(FamilyTeleportActionPacket.Action.TELEPORT_MOBS, null));
            Minecraft.getInstance().setScreen(null);
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family_teleport.player_to_owner"), button -> {
            // With an empty player list the action goes out at once with a null target and the
            // screen closes, instead of opening a list with nothing to pick.
            if (data.players().isEmpty()) {
                ModNetwork.sendToServer(new FamilyTeleportActionPacket(FamilyTeleportActionPacket.Action.TELEPORT_PLAYER_TO_OWNER, null));
                Minecraft.getInstance().setScreen(null);
            } else {
                mode = Mode.TELEPORT_PLAYER_TO_OWNER;
                rebuildFamilyWidgets();
            }
        }).bounds(x, y + BUTTON_HEIGHT + BUTTON_GAP, w, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("troverhaul.screen.family_teleport.owner_to_player"), button -> {
            if (data.players().isEmpty()) {
                ModNetwork.sendToServer(new FamilyTeleportActionPacket(FamilyTeleportActionPacket.Action.TELEPORT_OWNER_TO_PLAYER, null));
                Minecraft.getInstance().setScreen(null);
            } else {
                mode = Mode.TELEPORT_OWNER_TO_PLAYER;
                rebuildFamilyWidgets();
            }
        }).bounds(x, y + (BUTTON_HEIGHT + BUTTON_GAP) * 2, w, BUTTON_HEIGHT).build());
        // Anchored to the panel bottom rather than stacked under the action buttons, so it stays
        // in place whatever the panel height.
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(x, top + uiHeight - 32, w, BUTTON_HEIGHT).build());
    }

    private void initPlayerList() {
        int listX = left + 16;
        int listY = top + HEADER_HEIGHT + 24;
        int listW = uiWidth - 32;
        // The list leaves 62px below the header for the subheading and the button row; at full
        // height 210 - 24 - 62 = 124px, about five 22px rows, and at the 150px minimum only 64px,
        // about two rows.
        int listH = uiHeight - HEADER_HEIGHT - 62;
        // A new list is built on every init, so any old selection no longer matches a row and is
        // cleared.
        selected = -1;
        playerList = new PlayerList(Minecraft.getInstance(), listW, listH, listY, ROW_HEIGHT);
        playerList.setX(listX);
        for (int i = 0; i < data.players().size(); i++) {
            // Each entry stores its position i so that a click can be mapped back to
            // data.players() without searching.
            playerList.children().add(new PlayerEntry(i, data.players().get(i)));
        }
        addRenderableWidget(playerList);

        int buttonY = top + uiHeight - 30;
        // The two buttons share the list width with one gap; at full width listW is 248, giving
        // (248 - 8) / 2 = 120px each.
        int buttonW = (listW - BUTTON_GAP) / 2;
        selectButton = Button.builder(Component.translatable("troverhaul.common.select"), button -> selectPlayer())
                .bounds(listX, buttonY, buttonW, BUTTON_HEIGHT).build();
        // Stays inactive until setSelected gets an index of 0 or more.
        selectButton.active = false;
        addRenderableWidget(selectButton);

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> {
            mode = Mode.MAIN;
            rebuildFamilyWidgets();
        }).bounds(listX + buttonW + BUTTON_GAP, buttonY, buttonW, BUTTON_HEIGHT).build());
    }

    private void rebuildFamilyWidgets() {
        // The old widgets must be removed first, or init would add a second set on top of them.
        clearWidgets();
        init();
    }

    private void selectPlayer() {
        if (selected < 0 || selected >= data.players().size()) return;
        OpenFamilyTeleportScreenPacket.FamilyPlayer player = data.players().get(selected);
        // selectPlayer is reachable only from list mode, so any mode other than
        // TELEPORT_PLAYER_TO_OWNER is sent as owner-to-player.
        FamilyTeleportActionPacket.Action action = mode == Mode.TELEPORT_PLAYER_TO_OWNER
                ? FamilyTeleportActionPacket.Action.TELEPORT_PLAYER_TO_OWNER
                : FamilyTeleportActionPacket.Action.TELEPORT_OWNER_TO_PLAYER;
        ModNetwork.sendToServer(new FamilyTeleportActionPacket(action, player.id()));
        Minecraft.getInstance().setScreen(null);
    }

    private void setSelected(int selected) {
        this.selected = selected;
        // selectButton is null until the list page has been built once, so this guard is needed if
        // setSelected runs before then.
        if (selectButton != null) {
            selectButton.active = selected >= 0;
        }
    }

    /**
     * Left empty so that drawFrame is the only backdrop behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        drawFrame(guiGraphics);
        Component header = mode == Mode.MAIN
                ? Component.translatable("troverhaul.screen.family_teleport.title")
                : Component.translatable("troverhaul.screen.family_teleport.select_player");
        guiGraphics.drawString(font, header, left + 8, top + 8, COLOR_TEXT);
        // The "online players" subheading appears only on the list page, just under the header
        // line.
        if (mode != Mode.MAIN) {
            guiGraphics.drawString(font, Component.translatable("troverhaul.screen.family_teleport.online_players"), left + 18, top + HEADER_HEIGHT + 8, COLOR_MUTED);
        }
        // Called after the frame and text so that buttons and the list are drawn on top of them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void layout() {
        // The panel is clamped to between 170 and 280 wide (150 and 210 tall); for example a
        // 400px-wide window gives min(280, 380) = 280 and left = (400 - 280) / 2 = 60.
        uiWidth = Math.min(UI_WIDTH, Math.max(170, width - 20));
        uiHeight = Math.min(UI_HEIGHT, Math.max(150, height - 20));
        left = (width - uiWidth) / 2;
        top = (height - uiHeight) / 2;
    }

    private void drawFrame(GuiGraphics graphics) {
        graphics.fillGradient(left, top, left + uiWidth, top + uiHeight, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        graphics.fill(left, top, left + uiWidth, top + 1, COLOR_FRAME);
        graphics.fill(left, top + uiHeight - 1, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fill(left, top, left + 1, top + uiHeight, COLOR_FRAME);
        graphics.fill(left + uiWidth - 1, top, left + uiWidth, top + uiHeight, COLOR_FRAME);
        graphics.fillGradient(left + 1, top + 1, left + uiWidth - 1, top + HEADER_HEIGHT, COLOR_PANEL_HEADER_TOP, COLOR_PANEL_HEADER_BOTTOM);
        graphics.fill(left + 1, top + HEADER_HEIGHT, left + uiWidth - 1, top + HEADER_HEIGHT + 1, COLOR_ACCENT);
        // The inner panel runs from 10px below the header line to 38px above the bottom, behind
        // the list or the main buttons.
        graphics.fill(left + 12, top + HEADER_HEIGHT + 10, left + uiWidth - 12, top + uiHeight - 38, COLOR_PANEL);
    }

    private enum Mode {
        MAIN,
        TELEPORT_PLAYER_TO_OWNER,
        TELEPORT_OWNER_TO_PLAYER
    }

    private class PlayerList extends ObjectSelectionList<PlayerEntry> {
        PlayerList(Minecraft minecraft, int width, int height, int y, int rowHeight) {
            super(minecraft, width, height, y, rowHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar sits 6px in from the list's own right edge, not at the window edge.
            return getX() + width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows are 10px narrower than the list so they leave room for the scrollbar, with a
            // 20px floor.
            return Math.max(20, width - 10);
        }

        @Override
        public void setSelected(PlayerEntry entry) {
            super.setSelected(entry);
            // Only a non-null entry is passed on to the screen, so clearing the list selection
            // does not reset selected or disable the Select button.
            if (entry != null) {
                FamilyTeleportScreen.this.setSelected(entry.index);
            }
        }
    }

    private class PlayerEntry extends ObjectSelectionList.Entry<PlayerEntry> {
        private final int index;
        private final OpenFamilyTeleportScreenPacket.FamilyPlayer player;

        PlayerEntry(int index, OpenFamilyTeleportScreenPacket.FamilyPlayer player) {
            this.index = index;
            this.player = player;
        }

        @Override
        public void render(GuiGraphics graphics, int rowIndex, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Compared by identity against the list's current selection, so the highlight follows
            // the last clicked entry.
            boolean selectedRow = FamilyTeleportScreen.this.playerList.getSelected() == this;
            int color = selectedRow ? COLOR_ROW_SELECTED : hovered ? COLOR_ROW_HOVER : COLOR_ROW;
            graphics.fill(x, y, x + entryWidth, y + entryHeight - 1, color);
            String name = player.name();
            int maxWidth = Math.max(20, entryWidth - 10);
            // A name wider than maxWidth is cut to maxWidth minus the width of "..." and then gets
            // "..." appended, so the shown text fits within maxWidth.
            String shown = font.width(name) > maxWidth ? font.plainSubstrByWidth(name, maxWidth - font.width("...")) + "..." : name;
            graphics.drawString(font, shown, x + 6, y + 6, COLOR_TEXT);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Any mouse button selects the row, and returning true stops the click from reaching
            // other widgets.
            playerList.setSelected(this);
            return true;
        }

        @Override
        public Component getNarration() {
            // Screen readers hear the raw player name, with no cutting.
            return Component.literal(player.name());
        }
    }
}
