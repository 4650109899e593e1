/*
 * Sends a list of creation entries to the client and opens a creation list view there through the
 * proxy. Each entry travels as entity id, name, order and health percentage, and decode reads
 * those four fields in the same order. At most 128 entries are sent.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenParanoiaCreationsPacket(List<CreationEntry> creations) {
    private static final int MAX_CREATIONS = 128;
    private static final int MAX_TEXT = 80;

    public static void encode(OpenParanoiaCreationsPacket packet, FriendlyByteBuf buffer) {
        // Count and loop share the 128 cap, so exactly the counted number of entries follows.
        buffer.writeVarInt(Math.min(MAX_CREATIONS, packet.creations.size()));
        for (int index = 0; index < packet.creations.size() && index < MAX_CREATIONS; index++) {
            CreationEntry creation = packet.creations.get(index);
            buffer.writeVarInt(creation.entityId);
            // Strings are trimmed to 80 here because writeUtf is called without a limit, while
            // decode reads them with a limit of 80.
            buffer.writeUtf(trim(creation.name, MAX_TEXT));
            buffer.writeUtf(trim(creation.order, MAX_TEXT));
            buffer.writeVarInt(creation.healthPct);
        }
    }

    public static OpenParanoiaCreationsPacket decode(FriendlyByteBuf buffer) {
        // Clamped to 0..128; a negative count decodes to an empty list.
        int size = Math.min(MAX_CREATIONS, Math.max(0, buffer.readVarInt()));
        List<CreationEntry> creations = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            creations.add(new CreationEntry(buffer.readVarInt(), buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT), buffer.readVarInt()));
        }
        return new OpenParanoiaCreationsPacket(creations);
    }

    public static void handle(OpenParanoiaCreationsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Ignored unless received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openParanoiaCreations(packet));
        context.setPacketHandled(true);
    }

    /**
     * Null gives an empty string; longer text keeps its first maxLength characters.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public record CreationEntry(int entityId, String name, String order, int healthPct) {
    }
}
