/*
 * Sends two lists to the client for the family transfer screen: ability options with their
 * categories and costs, then family players. encode caps each list and its strings and writes the
 * abilities block before the players block. decode must read them back in that order with the same
 * limits, and the two blocks are not independent: a mismatch in the first shifts every later read.
 * handle opens the screen through the proxy on the client side only.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenFamilyTransferScreenPacket(List<AbilityOption> abilities,
                                             List<OpenFamilyTeleportScreenPacket.FamilyPlayer> players) {
    /**
     * These caps apply on both ends. The ID and name limits are passed to readUtf on decode, so
     * trimmed values always fit.
     */
    private static final int MAX_ABILITIES = 4096;
    private static final int MAX_PLAYERS = 512;
    private static final int MAX_ID = 256;
    private static final int MAX_NAME = 128;

    /**
     * RootCategory and LeafCategory are written as ordinals, so both sides need identical constant
     * order.
     */
    public enum RootCategory { SKILL, MAGIC, BATTLEWILL }

    public enum LeafCategory { SKILL_UNIQUE, SKILL_EXTRA, SKILL_COMMON, SKILL_INTRINSIC, SKILL_RESISTANCE, MAGIC_ASPECTUAL, MAGIC_SUMMONING, MAGIC_SPIRITUAL, MAGIC_MISC, BATTLEWILL }

    /**
     * ownerCost and targetCost are sent as raw doubles, without clamping or rounding.
     */
    public record AbilityOption(String id, String name, RootCategory root, LeafCategory leaf,
                                double ownerCost, double targetCost) {}

    public static void encode(OpenFamilyTransferScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(Math.min(MAX_ABILITIES, msg.abilities.size()));
        for (int i = 0; i < msg.abilities.size() && i < MAX_ABILITIES; i++) {
            AbilityOption ability = msg.abilities.get(i);
            buf.writeUtf(trim(ability.id(), MAX_ID));
            buf.writeUtf(trim(ability.name(), MAX_NAME));
            buf.writeEnum(ability.root());
            buf.writeEnum(ability.leaf());
            buf.writeDouble(ability.ownerCost());
            buf.writeDouble(ability.targetCost());
        }
        // The player count comes after all ability entries. Here names use the 128-character
        // limit, not the 64 used by the teleport packet.
        buf.writeVarInt(Math.min(MAX_PLAYERS, msg.players.size()));
        for (int i = 0; i < msg.players.size() && i < MAX_PLAYERS; i++) {
            OpenFamilyTeleportScreenPacket.FamilyPlayer player = msg.players.get(i);
            buf.writeUUID(player.id());
            buf.writeUtf(trim(player.name(), MAX_NAME));
        }
    }

    public static OpenFamilyTransferScreenPacket decode(FriendlyByteBuf buf) {
        // Clamps to the range 0 to 4096, so a negative or oversized count cannot drive the loop
        // past the cap.
        int abilityCount = Math.min(MAX_ABILITIES, Math.max(0, buf.readVarInt()));
        List<AbilityOption> abilities = new ArrayList<>();
        for (int i = 0; i < abilityCount; i++) {
            // Arguments are read left to right, which matches the order the encoder wrote the
            // fields in.
            abilities.add(new AbilityOption(buf.readUtf(MAX_ID), buf.readUtf(MAX_NAME),
                    buf.readEnum(RootCategory.class), buf.readEnum(LeafCategory.class),
                    buf.readDouble(), buf.readDouble()));
        }
        int playerCount = Math.min(MAX_PLAYERS, Math.max(0, buf.readVarInt()));
        List<OpenFamilyTeleportScreenPacket.FamilyPlayer> players = new ArrayList<>();
        for (int i = 0; i < playerCount; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(MAX_NAME);
            players.add(new OpenFamilyTeleportScreenPacket.FamilyPlayer(id, name));
        }
        return new OpenFamilyTransferScreenPacket(abilities, players);
    }

    public static void handle(OpenFamilyTransferScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openFamilyTransfer(msg));
        context.setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
