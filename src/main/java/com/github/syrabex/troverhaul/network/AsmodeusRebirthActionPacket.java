/*
 * Carries one soul index from a client to the server, where the handler asks AsmodeusSkill to
 * revive the stored soul at that index for the sending player. The index is sent as a VarInt and
 * is passed on without any range check in this packet.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.AsmodeusSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record AsmodeusRebirthActionPacket(int soulIndex) {
    public static void encode(AsmodeusRebirthActionPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.soulIndex);
    }

    public static AsmodeusRebirthActionPacket decode(FriendlyByteBuf buf) {
        return new AsmodeusRebirthActionPacket(buf.readVarInt());
    }

    public static void handle(AsmodeusRebirthActionPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        // The revive runs on the main server thread through enqueueWork; a missing sender skips
        // it, but the packet is still marked handled.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) AsmodeusSkill.reviveStoredSoul(player, msg.soulIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
