/*
 * Tells the client to enter or leave a controlled remote view, with the entity id as the only
 * field. handle ignores the packet outside the client side. On the client, the sign of the id
 * picks which action runs.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record StartLooterSwapPacket(int entityId) {
    public static void encode(StartLooterSwapPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId());
    }

    public static StartLooterSwapPacket decode(FriendlyByteBuf buf) {
        return new StartLooterSwapPacket(buf.readInt());
    }

    public static void handle(StartLooterSwapPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> {
            // Zero or a positive id starts the view on that entity, while any negative id, such as
            // -1, closes the remote view screen, so a negative id serves as the stop signal.
            if (msg.entityId() >= 0) {
                Troverhaul.PROXY.startControlledRemoteView(msg.entityId());
            } else {
                Troverhaul.PROXY.closeRemoteViewScreen();
            }
        });
        context.setPacketHandled(true);
    }
}
