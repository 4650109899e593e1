/*
 * Server-to-client message listing at most 32 soul entries, which the client passes to the proxy's
 * Asmodeus rebirth screen. encode caps the count and trims both strings to 96 characters, so the
 * decoder's 96-character read limit holds. handle does nothing off the client side and defers the
 * screen call to the enqueued work.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenAsmodeusRebirthScreenPacket(
        List<SoulEntry> souls
) {
    private static final int MAX_TEXT = 96;

    public static void encode(OpenAsmodeusRebirthScreenPacket msg, FriendlyByteBuf buf) {
        // The written count and the loop share the 32 cap, so the count always matches the entries
        // that follow. A list of 40 souls writes 32 and drops the rest.
        buf.writeVarInt(Math.min(32, msg.souls.size()));
        for (int i = 0; i < msg.souls.size() && i < 32; i++) {
            SoulEntry soul = msg.souls.get(i);
            buf.writeVarInt(soul.index());
            buf.writeUtf(trim(soul.name(), MAX_TEXT));
            buf.writeUtf(trim(soul.typeId(), MAX_TEXT));
            buf.writeLong(soul.ep());
            buf.writeLong(soul.capturedTick());
        }
    }

    public static OpenAsmodeusRebirthScreenPacket decode(FriendlyByteBuf buf) {
        // Clamped to 0..32, so a negative or oversized count cannot drive the loop past 32 reads.
        int size = Math.min(32, Math.max(0, buf.readVarInt()));
        List<SoulEntry> souls = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            souls.add(new SoulEntry(buf.readVarInt(), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readLong(), buf.readLong()));
        }
        return new OpenAsmodeusRebirthScreenPacket(souls);
    }

    public static void handle(OpenAsmodeusRebirthScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openAsmodeusRebirth(msg));
        context.setPacketHandled(true);
    }

    /**
     * A null string becomes empty and a longer string is cut to its first maxLength characters, so
     * writeUtf never gets null and decode's limit is met.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public record SoulEntry(int index, String name, String typeId, long ep, long capturedTick) {}
}
