/*
 * Tells the client to start an illusion domain for an entity id over a duration, with both values
 * sent as four-byte ints. handle returns at once when it runs on the server side; otherwise it
 * passes the values to Troverhaul.PROXY.startIllusionDomain.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StartIllusionDomainPacket(int entityId, int duration) {
    public static void encode(StartIllusionDomainPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId());
        buf.writeInt(msg.duration());
    }

    public static StartIllusionDomainPacket decode(FriendlyByteBuf buf) {
        return new StartIllusionDomainPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(StartIllusionDomainPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Returning here also skips setPacketHandled, so the packet is left unmarked when received
        // on the server side.
        if (!context.isClientSide()) return;
        // A negative duration is clamped, so -5 is passed as 0.
        context.enqueueWork(() -> Troverhaul.PROXY.startIllusionDomain(msg.entityId(), Math.max(0, msg.duration())));
        context.setPacketHandled(true);
    }
}
