/*
 * Sends the looter manager state to the client: up to 16 slots, then five option flags and a
 * pending name. encode writes the slots first and the trailing fields after them. decode reads in
 * the same order, so adding a field means changing both methods at the same position. handle opens
 * the looter manager screen through the proxy only on the client side.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenLooterScreenPacket(List<LooterSlot> slots, boolean swapEnabled, boolean autoCollect,
                                     boolean manualApproval, boolean namedOnlyFilter, boolean hasBackup,
                                     String pendingName) {
    private static final int MAX_SLOTS = 16;
    private static final int MAX_TEXT = 96;

    /**
     * index is sent explicitly, so a slot keeps its own number even when the list order or length
     * differs from it. ep travels as a full 64-bit long.
     */
    public record LooterSlot(int index, String name, String typeId, long ep, boolean locked, boolean selected) {}

    public static void encode(OpenLooterScreenPacket msg, FriendlyByteBuf buf) {
        // Caps at 16 slots. Extra slots are silently dropped, and the loop uses the same bound so
        // the count stays accurate.
        buf.writeVarInt(Math.min(MAX_SLOTS, msg.slots.size()));
        for (int i = 0; i < msg.slots.size() && i < MAX_SLOTS; i++) {
            LooterSlot slot = msg.slots.get(i);
            buf.writeVarInt(slot.index());
            buf.writeUtf(trim(slot.name(), MAX_TEXT));
            buf.writeUtf(trim(slot.typeId(), MAX_TEXT));
            buf.writeLong(slot.ep());
            buf.writeBoolean(slot.locked());
            buf.writeBoolean(slot.selected());
        }
        buf.writeBoolean(msg.swapEnabled());
        buf.writeBoolean(msg.autoCollect());
        buf.writeBoolean(msg.manualApproval());
        buf.writeBoolean(msg.namedOnlyFilter());
        buf.writeBoolean(msg.hasBackup());
        // A null pending name is sent as an empty string, so the client never receives null here.
        buf.writeUtf(trim(msg.pendingName(), MAX_TEXT));
    }

    public static OpenLooterScreenPacket decode(FriendlyByteBuf buf) {
        // Clamps the slot count into the range 0 to 16 before looping.
        int size = Math.min(MAX_SLOTS, Math.max(0, buf.readVarInt()));
        List<LooterSlot> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            slots.add(new LooterSlot(buf.readVarInt(), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readLong(),
                    buf.readBoolean(), buf.readBoolean()));
        }
        // The five flags are read in the same order encode wrote them: swap, auto-collect, manual
        // approval, named-only filter, backup.
        return new OpenLooterScreenPacket(slots, buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readUtf(MAX_TEXT));
    }

    public static void handle(OpenLooterScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openLooterManager(msg));
        context.setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
