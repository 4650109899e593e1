/*
 * Sends a royal-record request for one slot to the server. handle switches on the action so that
 * SELECT, RECORD, SUMMON and CLEAR each call the matching RexSkill method for the sending player
 * and slot. On the wire the enum comes first, followed by the slot as a VarInt.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.RexSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record RexPortfolioActionPacket(Action action, int slot) {
    public enum Action { SELECT, RECORD, SUMMON, CLEAR }

    public static void encode(RexPortfolioActionPacket msg, FriendlyByteBuf buf) {
        // writeEnum sends the constant's ordinal, so reordering Action changes which action a
        // given number decodes to on the other side.
        buf.writeEnum(msg.action);
        buf.writeVarInt(msg.slot);
    }

    public static RexPortfolioActionPacket decode(FriendlyByteBuf buf) {
        return new RexPortfolioActionPacket(buf.readEnum(Action.class), buf.readVarInt());
    }

    public static void handle(RexPortfolioActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The slot is passed on exactly as received; any range handling happens inside the
            // RexSkill methods.
            switch (msg.action()) {
                case SELECT -> RexSkill.selectRoyalRecord(player, msg.slot());
                case RECORD -> RexSkill.recordRoyalForm(player, msg.slot());
                case SUMMON -> RexSkill.summonRoyalRecord(player, msg.slot());
                case CLEAR -> RexSkill.clearRoyalRecord(player, msg.slot());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
