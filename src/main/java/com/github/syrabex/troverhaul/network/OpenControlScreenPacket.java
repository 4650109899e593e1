/*
 * Carries one boolean from sender to client that tells the client proxy whether to open or close
 * the control screen; encode and decode must read and write the same single field in the same
 * order.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenControlScreenPacket(boolean open) {

    public static void encode(OpenControlScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.open());
    }

    public static OpenControlScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenControlScreenPacket(buf.readBoolean());
    }

    public static void handle(OpenControlScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // On the server side the packet is ignored and is not marked handled.
        if (!context.isClientSide()) {
            return;
        }

        context.enqueueWork(() -> Troverhaul.PROXY.toggleControlScreen(msg.open()));
        context.setPacketHandled(true);
    }
}
