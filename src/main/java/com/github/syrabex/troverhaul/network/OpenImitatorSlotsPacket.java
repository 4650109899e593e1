/*
 * Carries one menu-opening request for the client: a mode, the list of slot labels, and the id and
 * name of a pending entry. `handle` acts only on the client side, where it passes the whole
 * message to the proxy's `openImitatorSlots` on the main thread. Labels are cut to 64 characters
 * when encoded, and decoding keeps at most 36 of them.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenImitatorSlotsPacket(Mode mode, List<String> slots, long pendingId, String pendingName) {
    private static final int MAX_SLOTS = 36;
    private static final int MAX_SLOT_NAME_LENGTH = 64;

    public enum Mode {
        RECORD,
        TRANSFORM,
        REPLICA
    }

    public static void encode(OpenImitatorSlotsPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.mode);
        buf.writeVarInt(msg.slots.size());
        for (String s : msg.slots) {
            // Trimming to 64 characters matches the `readUtf(64)` limit in `decode`, so a long or
            // null name cannot make the client fail to read the packet.
            buf.writeUtf(trim(s, MAX_SLOT_NAME_LENGTH));
        }
        buf.writeLong(msg.pendingId);
        buf.writeUtf(trim(msg.pendingName, MAX_SLOT_NAME_LENGTH));
    }

    public static OpenImitatorSlotsPacket decode(FriendlyByteBuf buf) {
        Mode mode = buf.readEnum(Mode.class);
        // Clamps a negative count to zero, so the loop below does not run at all.
        int encodedSize = Math.max(0, buf.readVarInt());

        List<String> slots = new ArrayList<>();
        for (int i = 0; i < encodedSize; i++) {
            String slot = buf.readUtf(MAX_SLOT_NAME_LENGTH);
            // Entries past 36 are still read and then dropped; skipping the read would leave the
            // buffer at the wrong position for `pendingId`.
            if (i < MAX_SLOTS) {
                slots.add(slot);
            }
        }

        long pendingId = buf.readLong();
        String pendingName = buf.readUtf(MAX_SLOT_NAME_LENGTH);
        return new OpenImitatorSlotsPacket(mode, slots, pendingId, pendingName);
    }

    public static void handle(OpenImitatorSlotsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Ignored, and not marked handled, if it arrives on the server side.
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openImitatorSlots(msg));
        context.setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
