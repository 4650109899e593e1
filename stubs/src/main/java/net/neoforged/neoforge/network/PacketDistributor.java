// Stand-in for NeoForge's PacketDistributor: sends registered payloads over the NetworkRegistry's link.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Payloads for the local side wait in NetworkRegistry until deliverPending, not on a connection.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.sendToServer(extra);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.sendToPlayer(player, extra);
        }
    }
}
