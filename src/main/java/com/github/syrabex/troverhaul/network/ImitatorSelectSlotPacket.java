package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client -> Server.
 * Sent when the player clicks a slot in the imitation menu.
 * {@code transform = true}  → start a transform sequence to that slot's entity.
 * {@code transform = false} → commit the pending recording snapshot to that slot.
 */
public class ImitatorSelectSlotPacket {

    private final int     slot;
    private final boolean transform;

    /**
     * The slot index arrives from the client as-is; range checks are left to the ImitatorRuntime
     * methods.
     */
    public ImitatorSelectSlotPacket(int slot, boolean transform) {
        this.slot      = slot;
        this.transform = transform;
    }

    public static void encode(ImitatorSelectSlotPacket pkt, FriendlyByteBuf buf) {
        buf.writeVarInt(pkt.slot);
        buf.writeBoolean(pkt.transform);
    }

    public static ImitatorSelectSlotPacket decode(FriendlyByteBuf buf) {
        return new ImitatorSelectSlotPacket(buf.readVarInt(), buf.readBoolean());
    }

    public static void handle(ImitatorSelectSlotPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main server thread, because the library and runtime state must not be
        // touched from the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
            // A player without the library capability is ignored silently, with no reply.
            if (cap == null) return;

            if (pkt.transform) {
                ImitatorRuntime.beginTransformFromMenu(player, pkt.slot);
            } else {
                ImitatorRuntime.commitPendingRecord(player, pkt.slot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
