/*
 * Asks the server, with no payload, to end the sender's current imitation through `forceRevert`.
 * The request is silently ignored when there is no sender, no library, no active form, or a
 * transformation still under way.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record RevertImitatorPacket() {

    /**
     * There are no fields, so nothing is written, and `decode` just builds a new empty instance.
     */
    public static void encode(RevertImitatorPacket msg, FriendlyByteBuf buf) {
    }

    public static RevertImitatorPacket decode(FriendlyByteBuf buf) {
        return new RevertImitatorPacket();
    }

    public static void handle(RevertImitatorPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued so that the capability is read and the revert happens on the main
        // thread instead of the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            ImitationLibraryCapability cap = ImitationLibraryCapability.get(sender);
            if (cap == null || cap.getActive() == null) return;

            // A transformation still in progress cannot be reverted manually
            if (cap.getActive().transformingSequence) return;

            ImitatorRuntime.forceRevert(sender, false);
        });
        ctx.get().setPacketHandled(true);
    }
}
