/*
 * Sends structure entries plus a carry flag and carry name to the client, which opens a world-map
 * structures view through the proxy. Each entry is written as structure id, name, dimension id,
 * block position and a distance double. The flag and carry name follow after all entries, so
 * decode must read the whole list before them.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record OpenWorldMapStructuresPacket(
        List<StructureEntry> entries,
        boolean carryNearby,
        String carryName
) {
    /**
     * Up to 160 entries, with every string trimmed to 128 characters.
     */
    private static final int MAX_ENTRIES = 160;
    private static final int MAX_TEXT = 128;

    public record StructureEntry(String structureId, String name, String dimensionId, BlockPos pos, double distance) {
    }

    public static void encode(OpenWorldMapStructuresPacket packet, FriendlyByteBuf buffer) {
        // Count and loop share the 160 cap, so the count matches the entries written.
        buffer.writeVarInt(Math.min(MAX_ENTRIES, packet.entries.size()));
        for (int index = 0; index < packet.entries.size() && index < MAX_ENTRIES; index++) {
            StructureEntry entry = packet.entries.get(index);
            // Trimmed to 128 because writeUtf has no explicit limit here; decode reads each string
            // with a limit of 128.
            buffer.writeUtf(trim(entry.structureId, MAX_TEXT));
            buffer.writeUtf(trim(entry.name, MAX_TEXT));
            buffer.writeUtf(trim(entry.dimensionId, MAX_TEXT));
            // The position and distance are written after the three strings, matching the
            // constructor argument order used in decode.
            buffer.writeBlockPos(entry.pos);
            buffer.writeDouble(entry.distance);
        }
        buffer.writeBoolean(packet.carryNearby);
        buffer.writeUtf(trim(packet.carryName, MAX_TEXT));
    }

    public static OpenWorldMapStructuresPacket decode(FriendlyByteBuf buffer) {
        // Clamped to 0..160; a negative count decodes to no entries.
        int count = Math.min(MAX_ENTRIES, Math.max(0, buffer.readVarInt()));
        List<StructureEntry> entries = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            entries.add(new StructureEntry(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT), buffer.readBlockPos(), buffer.readDouble()));
        }
        // The carry flag and name are read only after all entries, mirroring encode.
        return new OpenWorldMapStructuresPacket(entries, buffer.readBoolean(), buffer.readUtf(MAX_TEXT));
    }

    public static void handle(OpenWorldMapStructuresPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Ignored unless received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openWorldMapStructures(packet));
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
}
