/*
 * Sends a client's slot choice to the server, where `handle` routes it by mode to one of three
 * `ImitatorRuntime` actions on the main thread. The slot index is passed on as received, with no
 * range check in this record.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record SelectImitatorSlotPacket(OpenImitatorSlotsPacket.Mode mode, int slotIndex, long pendingId) {

    public static void encode(SelectImitatorSlotPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.mode);
        // The slot is written as a VarInt and `pendingId` as a fixed 8-byte long, and `decode`
        // must read them in this same order.
        buf.writeVarInt(msg.slotIndex);
        buf.writeLong(msg.pendingId);
    }

    public static SelectImitatorSlotPacket decode(FriendlyByteBuf buf) {
        OpenImitatorSlotsPacket.Mode mode = buf.readEnum(OpenImitatorSlotsPacket.Mode.class);
        int slot = buf.readVarInt();
        long pending = buf.readLong();
        return new SelectImitatorSlotPacket(mode, slot, pending);
    }

    public static void handle(SelectImitatorSlotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            switch (msg.mode) {
                // Only RECORD uses `pendingId`; the TRANSFORM and REPLICA branches pass just the
                // slot index, so the id they carry is ignored.
                case RECORD -> ImitatorRuntime.commitRecordSelection(sender, msg.pendingId, msg.slotIndex);
                case TRANSFORM -> ImitatorRuntime.beginTransformFromSelection(sender, msg.slotIndex);
                case REPLICA -> ImitatorRuntime.beginReplicaFromSelection(sender, msg.slotIndex);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
