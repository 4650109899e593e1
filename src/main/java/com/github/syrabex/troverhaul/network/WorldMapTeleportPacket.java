/*
 * Asks the server to teleport the sender to a structure location picked on the world map, with
 * carryNearby passed through to the skill. Both strings are held to MAX_TEXT characters: encode
 * trims them and decode rejects longer ones.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.WorldMapSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record WorldMapTeleportPacket(String structureId, String dimensionId, BlockPos pos, boolean carryNearby) {
    private static final int MAX_TEXT = 128;

    public static void encode(WorldMapTeleportPacket msg, FriendlyByteBuf buf) {
        // Trimming before writing keeps the encoded string within the limit that readUtf enforces,
        // so a long id is cut short instead of breaking decode.
        buf.writeUtf(trim(msg.structureId(), MAX_TEXT));
        buf.writeUtf(trim(msg.dimensionId(), MAX_TEXT));
        buf.writeBlockPos(msg.pos());
        buf.writeBoolean(msg.carryNearby());
    }

    public static WorldMapTeleportPacket decode(FriendlyByteBuf buf) {
        return new WorldMapTeleportPacket(buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readBlockPos(), buf.readBoolean());
    }

    public static void handle(WorldMapTeleportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is looked up inside the queued work, and a null sender makes the request do
        // nothing.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                WorldMapSkill.teleportToStructure(player, msg.structureId(), msg.dimensionId(), msg.pos(), msg.carryNearby());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        // Null becomes an empty string, and a 200-character value becomes its first 128
        // characters.
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
