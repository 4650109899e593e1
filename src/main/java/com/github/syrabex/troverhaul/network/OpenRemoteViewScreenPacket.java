/*
 * Tells the client to open a remote-view screen for one entity id. The id is sent as a fixed
 * four-byte int and handed to the proxy on the client main thread.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenRemoteViewScreenPacket(int entityId) {
    public static void encode(OpenRemoteViewScreenPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.entityId);
    }

    public static OpenRemoteViewScreenPacket decode(FriendlyByteBuf buffer) {
        return new OpenRemoteViewScreenPacket(buffer.readInt());
    }

    public static void handle(OpenRemoteViewScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Ignored unless received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openRemoteViewScreen(packet.entityId));
        context.setPacketHandled(true);
    }
}
