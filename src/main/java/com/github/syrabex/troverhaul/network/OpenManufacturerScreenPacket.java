/*
 * Carries the option lists for a manufacturer screen from server to client and opens that screen
 * there. encode writes a mode, a capped list of magic options, a capped list of aspect options and
 * two trailing strings, and decode reads them back in exactly that order. A change to one side
 * must be mirrored in the other, or every later field is read from the wrong bytes. handle acts
 * only on the client and passes the decoded packet to the proxy on the main thread.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenManufacturerScreenPacket(
        ScreenMode mode,
        List<MagicOption> magics,
        List<AspectOption> aspects,
        String alteredSkillId,
        String alteredAspect
) {
    /**
     * Caps on record counts and string length; decode applies the same caps, so a sender with 200
     * magics ships only the first 160.
     */
    private static final int MAX_MAGICS = 160;
    private static final int MAX_ASPECTS = 16;
    private static final int MAX_TEXT = 96;

    public enum ScreenMode {
        CREATION,
        ALTERATION
    }

    public static void encode(OpenManufacturerScreenPacket packet, FriendlyByteBuf buffer) {
        // A null mode is sent as CREATION, so decode never produces a null mode from this encoder.
        buffer.writeEnum(packet.mode == null ? ScreenMode.CREATION : packet.mode);
        // The written count is the capped size, and the loop below stops at the same cap, so the
        // count always equals the number of records that follow.
        buffer.writeVarInt(Math.min(MAX_MAGICS, packet.magics.size()));
        for (int index = 0; index < packet.magics.size() && index < MAX_MAGICS; index++) {
            MagicOption option = packet.magics.get(index);
            // Strings are trimmed before writing so they stay within the writeUtf limit; decode
            // reads each one with the same limit of 96.
            buffer.writeUtf(trim(option.skillId, MAX_TEXT), MAX_TEXT);
            buffer.writeUtf(trim(option.name, MAX_TEXT), MAX_TEXT);
            buffer.writeUtf(trim(option.aspect, MAX_TEXT), MAX_TEXT);
            buffer.writeBoolean(option.owned);
            buffer.writeBoolean(option.created);
        }
        buffer.writeVarInt(Math.min(MAX_ASPECTS, packet.aspects.size()));
        for (int index = 0; index < packet.aspects.size() && index < MAX_ASPECTS; index++) {
            AspectOption option = packet.aspects.get(index);
            buffer.writeUtf(trim(option.id, MAX_TEXT), MAX_TEXT);
            buffer.writeUtf(trim(option.name, MAX_TEXT), MAX_TEXT);
        }
        buffer.writeUtf(trim(packet.alteredSkillId, MAX_TEXT), MAX_TEXT);
        buffer.writeUtf(trim(packet.alteredAspect, MAX_TEXT), MAX_TEXT);
    }

    public static OpenManufacturerScreenPacket decode(FriendlyByteBuf buffer) {
        ScreenMode mode = buffer.readEnum(ScreenMode.class);
        // Clamps the count to 0..160, so a negative value yields an empty list and a larger one is
        // read as at most 160 records.
        int magicCount = Math.min(MAX_MAGICS, Math.max(0, buffer.readVarInt()));
        List<MagicOption> magics = new ArrayList<>();
        for (int index = 0; index < magicCount; index++) {
            magics.add(new MagicOption(
                    buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            ));
        }
        int aspectCount = Math.min(MAX_ASPECTS, Math.max(0, buffer.readVarInt()));
        List<AspectOption> aspects = new ArrayList<>();
        for (int index = 0; index < aspectCount; index++) {
            aspects.add(new AspectOption(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT)));
        }
        // The altered skill id and aspect are the last fields on the wire; arguments are evaluated
        // left to right, so the id is read before the aspect.
        return new OpenManufacturerScreenPacket(mode, magics, aspects, buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT));
    }

    public static void handle(OpenManufacturerScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only a receiving client acts; elsewhere the method returns without marking the packet
        // handled.
        if (!context.isClientSide()) {
            return;
        }
        // Opening the screen is deferred to the main thread through enqueueWork instead of running
        // on the network thread.
        context.enqueueWork(() -> Troverhaul.PROXY.openManufacturer(packet));
        context.setPacketHandled(true);
    }

    /**
     * Null becomes the empty string and longer text keeps its first maxLength characters, e.g. a
     * 100-character name with limit 96 keeps characters 0 to 95.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public record MagicOption(String skillId, String name, String aspect, boolean owned, boolean created) {
    }

    public record AspectOption(String id, String name) {
    }
}
