/*
 * Sends a single float damage value to the client, where it is passed to the proxy's illusion
 * damage sync; encode writes exactly the one float that decode reads back.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record SyncIllusionDamagePacket(float damage) {

    public static void encode(SyncIllusionDamagePacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.damage());
    }

    public static SyncIllusionDamagePacket decode(FriendlyByteBuf buf) {
        return new SyncIllusionDamagePacket(buf.readFloat());
    }

    public static void handle(SyncIllusionDamagePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) {
            return;
        }
        // Negative values are clamped before reaching the proxy, so -3.5 becomes 0.0 while 4.0
        // passes unchanged; the work runs on the queued client task, not the network thread.
        context.enqueueWork(() -> Troverhaul.PROXY.syncIllusionDamage(Math.max(0.0f, msg.damage())));
        context.setPacketHandled(true);
    }
}
