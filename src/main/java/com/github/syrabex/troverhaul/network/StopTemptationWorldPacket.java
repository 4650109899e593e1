/*
 * Tells the client to stop the temptation world. handle ignores the packet outside the client
 * side; on the client it queues Troverhaul.PROXY.stopTemptationWorld.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StopTemptationWorldPacket() {
    /**
     * The record has no fields, so encode writes nothing and decode reads nothing; the packet type
     * alone carries the request.
     */
    public static void encode(StopTemptationWorldPacket msg, FriendlyByteBuf buf) {
    }

    public static StopTemptationWorldPacket decode(FriendlyByteBuf buf) {
        return new StopTemptationWorldPacket();
    }

    public static void handle(StopTemptationWorldPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.stopTemptationWorld());
        context.setPacketHandled(true);
    }
}
