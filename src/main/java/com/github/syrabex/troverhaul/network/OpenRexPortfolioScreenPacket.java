/*
 * Sends up to 12 slots to the client and opens the Rex portfolio screen through the proxy. Each
 * slot travels as index, name, type id, one long value and a selected flag, and decode reads those
 * five fields in the same order.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenRexPortfolioScreenPacket(List<RexSlot> slots) {
    private static final int MAX_SLOTS = 12;
    private static final int MAX_TEXT = 96;

    public static void encode(OpenRexPortfolioScreenPacket packet, FriendlyByteBuf buffer) {
        // Count and loop share the 12 cap, so the count matches the slots written.
        buffer.writeVarInt(Math.min(MAX_SLOTS, packet.slots.size()));
        for (int index = 0; index < packet.slots.size() && index < MAX_SLOTS; index++) {
            RexSlot slot = packet.slots.get(index);
            buffer.writeVarInt(slot.index);
            // Strings are trimmed to 96 since writeUtf has no limit here; decode reads with a
            // limit of 96.
            buffer.writeUtf(trim(slot.name, MAX_TEXT));
            buffer.writeUtf(trim(slot.typeId, MAX_TEXT));
            buffer.writeLong(slot.ep);
            buffer.writeBoolean(slot.selected);
        }
    }

    public static OpenRexPortfolioScreenPacket decode(FriendlyByteBuf buffer) {
        // Clamped to 0..12; a negative count gives an empty list.
        int size = Math.min(MAX_SLOTS, Math.max(0, buffer.readVarInt()));
        List<RexSlot> slots = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            slots.add(new RexSlot(
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readLong(),
                    buffer.readBoolean()
            ));
        }
        return new OpenRexPortfolioScreenPacket(slots);
    }

    public static void handle(OpenRexPortfolioScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Ignored unless received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openRexPortfolio(packet));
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

    public record RexSlot(int index, String name, String typeId, long ep, boolean selected) {
    }
}
