/*
 * Tells the client to start a remote view of the entity with the given id, which travels as a
 * four-byte int. handle does nothing unless it runs on the client side, where it queues
 * Troverhaul.PROXY.startRemoteView.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StartRemoteViewPacket(int entityId) {
    public static void encode(StartRemoteViewPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId());
    }

    public static StartRemoteViewPacket decode(FriendlyByteBuf buf) {
        return new StartRemoteViewPacket(buf.readInt());
    }

    public static void handle(StartRemoteViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Unlike StartLooterSwapPacket, this handler treats no id value specially; every id goes
        // to startRemoteView.
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.startRemoteView(msg.entityId()));
        context.setPacketHandled(true);
    }
}
