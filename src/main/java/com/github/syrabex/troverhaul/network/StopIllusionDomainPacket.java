/*
 * Tells the client to stop the illusion domain. handle ignores the packet outside the client side;
 * on the client it queues Troverhaul.PROXY.stopIllusionDomain.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StopIllusionDomainPacket() {
    /**
     * The record has no fields, so encode writes nothing and decode reads nothing; the packet type
     * alone carries the request.
     */
    public static void encode(StopIllusionDomainPacket msg, FriendlyByteBuf buf) {
    }

    public static StopIllusionDomainPacket decode(FriendlyByteBuf buf) {
        return new StopIllusionDomainPacket();
    }

    public static void handle(StopIllusionDomainPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.stopIllusionDomain());
        context.setPacketHandled(true);
    }
}
