/*
 * Tells the client to start the temptation world for a duration sent as a four-byte int. handle
 * ignores the packet outside the client side; on the client it queues
 * Troverhaul.PROXY.startTemptationWorld.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StartTemptationWorldPacket(int duration) {
    public static void encode(StartTemptationWorldPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.duration());
    }

    public static StartTemptationWorldPacket decode(FriendlyByteBuf buf) {
        return new StartTemptationWorldPacket(buf.readInt());
    }

    public static void handle(StartTemptationWorldPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        // A negative duration is clamped, so -20 is passed as 0.
        context.enqueueWork(() -> Troverhaul.PROXY.startTemptationWorld(Math.max(0, msg.duration())));
        context.setPacketHandled(true);
    }
}
