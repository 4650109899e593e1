/*
 * Client-to-server packet that carries the chosen blueprint slot as one varint. handle runs on the
 * main thread and passes the slot to RexSkill.selectRoyalBlueprint for the player who sent it.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.RexSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record SelectMirrorBlueprintPacket(int slot) {
    public static void encode(SelectMirrorBlueprintPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.slot);
    }

    public static SelectMirrorBlueprintPacket decode(FriendlyByteBuf buf) {
        return new SelectMirrorBlueprintPacket(buf.readVarInt());
    }

    public static void handle(SelectMirrorBlueprintPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender can return null, and in that case the selection is dropped without further
            // action.
            if (player != null) {
                RexSkill.selectRoyalBlueprint(player, msg.slot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
