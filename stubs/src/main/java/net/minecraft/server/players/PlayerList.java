// Stand-in for Minecraft's PlayerList: the server's connected players.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Connects the player: gives it a connection, remembers its profile and lists it. */
    public void placeNewPlayer(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(player);
        server.getProfileCache().add(player.getGameProfile());
        // The player is not added to its level here, unlike Minecraft.
        players.add(player);
    }

    /**
     * A dead player comes back, as a new player object with its id, profile and connection, at the
     * overworld's spawn with full health, its attributes' base values carried over; the dead one
     * leaves its level, and PlayerEvent.Clone (a death) lets the host and mods carry over the rest.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        ServerPlayer respawned = new ServerPlayer(server, overworld, dead.getGameProfile(),
                net.minecraft.server.level.ClientInformation.createDefault());
        respawned.setId(dead.getId());
        respawned.connection = dead.connection;
        respawned.connection.player = respawned;
        respawned.getAttributes().assignBaseValues(dead.getAttributes());
        dead.discard();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(respawned, dead, true));
        // Any bed or anchor respawn point is ignored, unlike Minecraft.
        net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
        respawned.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        respawned.setHealth(respawned.getMaxHealth());
        players.set(players.indexOf(dead), respawned);
        overworld.addFreshEntity(respawned);
        return respawned;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /**
     * Fixed at 10 here; Minecraft takes it from the server settings.
     */
    private int viewDistance = 10;

    /** How many chunks around each player the server keeps sent (the server's view distance). */
    public int getViewDistance() {
        return viewDistance;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The connected player with that name (in any case), or null. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The connected player with that UUID, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    // ---- operators ----

    private final java.util.Map<UUID, Integer> operators = new java.util.concurrent.ConcurrentHashMap<>();

    /** Makes the profile an operator at the top permission level (4). */
    public void op(com.mojang.authlib.GameProfile profile) {
        operators.put(profile.getId(), 4);
    }

    public void deop(com.mojang.authlib.GameProfile profile) {
        operators.remove(profile.getId());
    }

    /** The profile's operator permission level, 0 for a non-operator. */
    public int getOperatorLevel(com.mojang.authlib.GameProfile profile) {
        return operators.getOrDefault(profile.getId(), 0);
    }

    /** Sends the packet to every connected player. */
    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }
}
