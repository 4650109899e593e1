/*
 * Sends an owner's request to pass an ability, named by its id string, to a family member given by
 * UUID. The server hands both values on, without checking them here, to CarnationSkill's transfer
 * routine for the sender.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record FamilyTransferActionPacket(String abilityId, UUID targetId) {
    /**
     * Shared length limit for writing and reading the ability id, so any id the encoder accepts
     * can be decoded again.
     */
    private static final int MAX_ID_LENGTH = 256;

    public static void encode(FamilyTransferActionPacket msg, FriendlyByteBuf buf) {
        // A null ability id is sent as an empty string, so the server never receives null for it.
        buf.writeUtf(msg.abilityId == null ? "" : msg.abilityId, MAX_ID_LENGTH);
        buf.writeUUID(msg.targetId);
    }

    public static FamilyTransferActionPacket decode(FriendlyByteBuf buf) {
        return new FamilyTransferActionPacket(buf.readUtf(MAX_ID_LENGTH), buf.readUUID());
    }

    public static void handle(FamilyTransferActionPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer owner = ctx.get().getSender();
            if (owner != null) CarnationSkill.transferAbilityToFamily(owner, msg.abilityId, msg.targetId);
        });
        ctx.get().setPacketHandled(true);
    }
}
