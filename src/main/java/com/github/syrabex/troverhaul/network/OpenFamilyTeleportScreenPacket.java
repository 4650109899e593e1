/*
 * Sends a list of family players, each a UUID and a name, to the client so it can open the family
 * teleport screen through the proxy. encode writes at most 128 entries with names cut to 64
 * characters. decode reads the same order with the same caps. handle only acts on the client side.
 * The transfer screen packet reuses FamilyPlayer.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenFamilyTeleportScreenPacket(List<FamilyPlayer> players) {
    private static final int MAX_PLAYERS = 128;
    private static final int MAX_NAME_LENGTH = 64;

    public record FamilyPlayer(UUID id, String name) {}

    public static void encode(OpenFamilyTeleportScreenPacket msg, FriendlyByteBuf buf) {
        // The count is capped the same way the loop is, so it always matches the entries written.
        buf.writeVarInt(Math.min(MAX_PLAYERS, msg.players.size()));
        for (int i = 0; i < msg.players.size() && i < MAX_PLAYERS; i++) {
            FamilyPlayer player = msg.players.get(i);
            buf.writeUUID(player.id());
            buf.writeUtf(trim(player.name(), MAX_NAME_LENGTH));
        }
    }

    public static OpenFamilyTeleportScreenPacket decode(FriendlyByteBuf buf) {
        // A negative count reads as empty, and a count above 128 reads as 128.
        int size = Math.min(MAX_PLAYERS, Math.max(0, buf.readVarInt()));
        List<FamilyPlayer> players = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            players.add(new FamilyPlayer(buf.readUUID(), buf.readUtf(MAX_NAME_LENGTH)));
        }
        return new OpenFamilyTeleportScreenPacket(players);
    }

    public static void handle(OpenFamilyTeleportScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openFamilyTeleport(msg));
        context.setPacketHandled(true);
    }

    /**
     * null names are sent as empty strings.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
