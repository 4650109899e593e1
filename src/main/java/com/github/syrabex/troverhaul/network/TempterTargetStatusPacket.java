/*
 * Carries a tempter status update from server to client. Encode writes the status, duration and
 * active flag, and decode reads them back in that same order. Handle acts only on the client side
 * and queues the update for the proxy on the client's main thread.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record TempterTargetStatusPacket(Status status, int durationTicks, boolean active) {
    public enum Status {
        SOLICITATION,
        CHARM,
        DOMINATION
    }

    public static void encode(TempterTargetStatusPacket msg, net.minecraft.network.FriendlyByteBuf buf) {
        buf.writeEnum(msg.status());
        buf.writeInt(msg.durationTicks());
        buf.writeBoolean(msg.active());
    }

    public static TempterTargetStatusPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
        Status status = buf.readEnum(Status.class);
        int durationTicks = buf.readInt();
        boolean active = buf.readBoolean();
        return new TempterTargetStatusPacket(status, durationTicks, active);
    }

    public static void handle(TempterTargetStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // On any other side it returns early, before the packet is marked handled.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> {
            // Negative durations are clamped, so a duration of -5 reaches the proxy as 0.
            Troverhaul.PROXY.updateTempterTargetStatus(
                    msg.status(),
                    Math.max(0, msg.durationTicks()),
                    msg.active()
            );
        });
        context.setPacketHandled(true);
    }
}
