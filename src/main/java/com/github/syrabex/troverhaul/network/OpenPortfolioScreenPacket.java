/*
 * Sends up to 16 portfolio slots to the client and opens the portfolio screen there through the
 * proxy. Each slot travels as index, name, type id, two long values and a selected flag. decode
 * reads those six fields in that order into PortfolioSlot.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenPortfolioScreenPacket(List<PortfolioSlot> slots) {
    private static final int MAX_SLOTS = 16;
    private static final int MAX_TEXT = 96;

    public static void encode(OpenPortfolioScreenPacket packet, FriendlyByteBuf buffer) {
        // Count and loop share the 16 cap, so the count matches the slots that follow.
        buffer.writeVarInt(Math.min(MAX_SLOTS, packet.slots.size()));
        for (int index = 0; index < packet.slots.size() && index < MAX_SLOTS; index++) {
            PortfolioSlot slot = packet.slots.get(index);
            buffer.writeVarInt(slot.index);
            // Strings are trimmed to 96 because writeUtf has no explicit limit here; decode reads
            // them with a limit of 96.
            buffer.writeUtf(trim(slot.name, MAX_TEXT));
            buffer.writeUtf(trim(slot.typeId, MAX_TEXT));
            // ep and summonCost go as full 8-byte longs, while the index uses a varint.
            buffer.writeLong(slot.ep);
            buffer.writeLong(slot.summonCost);
            buffer.writeBoolean(slot.selected);
        }
    }

    public static OpenPortfolioScreenPacket decode(FriendlyByteBuf buffer) {
        // Clamped to 0..16; a negative count yields no slots.
        int size = Math.min(MAX_SLOTS, Math.max(0, buffer.readVarInt()));
        List<PortfolioSlot> slots = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            slots.add(new PortfolioSlot(
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readLong(),
                    buffer.readLong(),
                    buffer.readBoolean()
            ));
        }
        return new OpenPortfolioScreenPacket(slots);
    }

    public static void handle(OpenPortfolioScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Ignored unless received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openPortfolio(packet));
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

    public record PortfolioSlot(int index, String name, String typeId, long ep, long summonCost, boolean selected) {
    }
}
