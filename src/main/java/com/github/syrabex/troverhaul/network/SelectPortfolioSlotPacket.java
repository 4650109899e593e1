/*
 * Sends one slot index to the server as a VarInt. handle queues the work and, when a sending
 * player exists, calls PortfolioSkill.selectPortfolioSlot for that player with the index as
 * received.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.PortfolioSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record SelectPortfolioSlotPacket(int slotIndex) {
    public static void encode(SelectPortfolioSlotPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.slotIndex);
    }

    public static SelectPortfolioSlotPacket decode(FriendlyByteBuf buf) {
        return new SelectPortfolioSlotPacket(buf.readVarInt());
    }

    public static void handle(SelectPortfolioSlotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // A null sender leaves no player to act for, so the request is dropped without any
            // reply.
            if (sender != null) PortfolioSkill.selectPortfolioSlot(sender, msg.slotIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
