/*
 * Server-to-client packet that carries the list of blueprint slots and asks the client to open the
 * selection screen. encode writes at most sixteen slots, each as index, name (cut to 96
 * characters), block count and selected flag. decode reads the fields back in that same order.
 * handle acts only on the client side, queuing the screen opening through the proxy onto the main
 * thread.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorBlueprints;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenMirrorBlueprintScreenPacket(List<MirrorBlueprints.Slot> slots) {
    private static final int MAX_SLOTS = 16;
    private static final int MAX_TEXT = 96;

    public static void encode(OpenMirrorBlueprintScreenPacket msg, FriendlyByteBuf buf) {
        // The count and the loop use the same cap, so the count written always matches the number
        // of entries that follow. A list of 20 slots, for example, is sent as 16.
        buf.writeVarInt(Math.min(MAX_SLOTS, msg.slots.size()));
        for (int i = 0; i < msg.slots.size() && i < MAX_SLOTS; i++) {
            MirrorBlueprints.Slot slot = msg.slots.get(i);
            buf.writeVarInt(slot.index());
            buf.writeUtf(trim(slot.name(), MAX_TEXT));
            buf.writeVarInt(slot.blocks());
            buf.writeBoolean(slot.selected());
        }
    }

    public static OpenMirrorBlueprintScreenPacket decode(FriendlyByteBuf buf) {
        // A negative count becomes zero and a count above sixteen becomes sixteen.
        int count = Math.min(MAX_SLOTS, Math.max(0, buf.readVarInt()));
        List<MirrorBlueprints.Slot> slots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            slots.add(new MirrorBlueprints.Slot(
                    buf.readVarInt(),
                    buf.readUtf(MAX_TEXT),
                    buf.readVarInt(),
                    buf.readBoolean()
            ));
        }
        return new OpenMirrorBlueprintScreenPacket(slots);
    }

    public static void handle(OpenMirrorBlueprintScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // On the server side it returns without marking the packet handled.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openMirrorBlueprints(msg));
        context.setPacketHandled(true);
    }

    /**
     * A null name becomes an empty string, and a 120-character name keeps only its first 96
     * characters.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
