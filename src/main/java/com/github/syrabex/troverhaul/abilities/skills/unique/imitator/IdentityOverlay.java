/*
 * Manages how a server player's name appears through a custom name, and re-sends that player's
 * player-info packet to every connected client. A disguise or offline tag sets the custom name and
 * refreshes the display name, and clearing reverses those steps. applyDisguise passes its work to
 * applyMessageAlias. It shows the floating tag only when the imitated target is offline.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class IdentityOverlay {
    private IdentityOverlay() {
    }

    public static void broadcastLeave(ServerPlayer player) {
    }

    public static void broadcastJoin(ServerPlayer player, String name) {
    }

    public static void hideFromTab(ServerPlayer player) {
    }

    public static void showInTab(ServerPlayer player) {
        // Builds a player-initializing info update for this player alone and broadcasts it to
        // every player on the server list, so all clients re-read its entry.
        PlayerList list = player.server.getPlayerList();
        list.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
    }

    public static void applyDisguise(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snapshot, boolean targetOnline) {
        applyMessageAlias(player, snapshot.displayName(), !targetOnline);
    }

    public static void clearDisguise(ServerPlayer player) {
        player.setCustomName(null);
        player.setCustomNameVisible(false);
        player.refreshDisplayName();
        // Unlike clearOfflineTag, this also re-sends the player's info entry after the name is
        // removed.
        showInTab(player);
    }

    public static void applyOfflineTag(ServerPlayer player, String displayName) {
        player.setCustomName(Component.literal(displayName));
        player.setCustomNameVisible(true);
        player.refreshDisplayName();
        showInTab(player);
    }

    public static void clearOfflineTag(ServerPlayer player) {
        player.setCustomName(null);
        player.setCustomNameVisible(false);
        player.refreshDisplayName();
    }

    public static void applyMessageAlias(ServerPlayer player, String displayName, boolean showVisibleTag) {
        // A null, empty or whitespace-only name clears the custom name instead of setting one.
        if (displayName == null || displayName.isBlank()) {
            clearOfflineTag(player);
            return;
        }
        player.setCustomName(Component.literal(displayName));
        // The name is always set, but the overhead tag is shown only when showVisibleTag is true.
        player.setCustomNameVisible(showVisibleTag);
        player.refreshDisplayName();
    }

}
