package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server manufacturer request from the manufacturer screen. Text fields are capped at
 * MAX_TEXT characters on both encode and decode, the same cap the open-screen packet uses.
 */
public record ManufacturerActionPacket(Action action, String skillId, String aspect) {
    private static final int MAX_TEXT = 96;

    public enum Action { CREATE_MAGIC, ALTER_MAGIC, CLEAR_ALTERATION }

    public static void encode(ManufacturerActionPacket msg, FriendlyByteBuf buf) {
        // A null action is sent as CREATE_MAGIC, so the wire never carries a null enum.
        buf.writeEnum(msg.action == null ? Action.CREATE_MAGIC : msg.action);
        // Trimming first keeps writeUtf from failing on text longer than MAX_TEXT.
        buf.writeUtf(trim(msg.skillId(), MAX_TEXT), MAX_TEXT);
        buf.writeUtf(trim(msg.aspect(), MAX_TEXT), MAX_TEXT);
    }

    public static ManufacturerActionPacket decode(FriendlyByteBuf buf) {
        // readUtf with MAX_TEXT rejects longer strings from the wire. The action is never null
        // here, since encode always writes one.
        return new ManufacturerActionPacket(buf.readEnum(Action.class), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT));
    }

    /**
     * Runs on the server only; the skill checks again that the sender still has Manufacturer
     * usable and slotted.
     */
    public static void handle(ManufacturerActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // A null sender means this ran on the client, so the action is ignored.
            if (sender != null) ManufacturerSkill.handleManufacturerAction(sender, msg);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Null becomes "" so writeUtf always gets a string. Longer values are cut to maxLength
     * characters.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        // For example, a 100-character id keeps its first 96 characters, and an id of 96 or fewer
        // passes through unchanged.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
