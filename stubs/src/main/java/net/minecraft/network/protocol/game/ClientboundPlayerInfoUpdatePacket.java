// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tells clients to add or update players' tab-list entries.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final List<Entry> entries;

    /**
     * This stub ignores the actions, while Minecraft's packet keeps them and its entries carry
     * more fields.
     */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.entries = players.stream().map(Entry::new).toList();
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    /** Adds the players with everything about them (what a joining player's entry needs). */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), players);
    }

    public List<Entry> entries() {
        return entries;
    }

    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_DISPLAY_NAME
    }

    /** One player's entry: its profile, and whether the tab list shows it. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed) {
        Entry(ServerPlayer player) {
            this(player.getUUID(), player.getGameProfile(), true);
        }
    }
}
