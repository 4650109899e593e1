/*
 * Tells the client to close its remote-view screen. The packet has no payload, so encode writes
 * nothing and decode returns a new empty instance; only the client-side handler acts.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

public class CloseRemoteViewScreenPacket {
    public static void encode(CloseRemoteViewScreenPacket msg, FriendlyByteBuf buf) {}

    public static CloseRemoteViewScreenPacket decode(FriendlyByteBuf buf) {
        return new CloseRemoteViewScreenPacket();
    }

    public static void handle(CloseRemoteViewScreenPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.closeRemoteViewScreen());
        context.setPacketHandled(true);
    }
}
