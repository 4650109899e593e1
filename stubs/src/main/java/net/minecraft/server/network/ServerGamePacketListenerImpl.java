// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; keeps the game packets sent down it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The player this connection serves (a respawned player takes it over). */
    public ServerPlayer player;
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** The game's form, from the server, the connection and the login cookie (not kept here). */
    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection,
                                        ServerPlayer player, CommonListenerCookie cookie) {
        this(player);
    }

    /** The client end this connection delivers to (the local client in single-player), or null. */
    private java.util.function.Consumer<Packet<?>> client;

    public void send(Packet<?> packet) {
        synchronized (sentPackets) {
            sentPackets.add(packet);
        }
        if (client != null) {
            client.accept(packet);
        }
    }

    /** The packets sent down this connection so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        synchronized (sentPackets) {
            return List.copyOf(sentPackets);
        }
    }

    /** Connects the client end: every packet sent from now on is also handed to it. */
    public void connectClient(java.util.function.Consumer<Packet<?>> client) {
        this.client = client;
    }

    /** Sends the packet, then tells the listener (if any) that it went out. */
    public void send(Packet<?> packet, net.minecraft.network.PacketSendListener listener) {
        send(packet);
        if (listener != null) {
            // Called at once; Minecraft calls it only once the write succeeds.
            listener.onSuccess();
        }
    }

    /** Moves the player to the position and facing (the client follows the server's position). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // No packet goes out; Minecraft also sends the client the new position.
        player.moveTo(x, y, z, yRot, xRot);
    }
}
