/*
 * Carries a planner request from a client to the server: an action, a preset index, a name and up
 * to sixteen plan entries, each a skill id, a mode number and a held flag. encode writes the
 * fields in a fixed order and decode reads them back in that same order, so the two must change
 * together. handle queues the work through the network context and passes the decoded packet to
 * PlannerSkill.handlePlannerAction for the sending player.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.PlannerSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record PlannerActionPacket(Action action, int presetIndex, String name,
                                  List<PlanEntry> entries) {
    /**
     * Caps both sides of the wire: encode writes at most this many entries, and decode never loops
     * more than this many times.
     */
    private static final int MAX_ENTRIES = 16;
    private static final int MAX_TEXT = 96;

    public enum Action { SET_PLAN, SAVE_PRESET, LOAD_PRESET, CLEAR_PRESET }

    public record PlanEntry(String skillId, int mode, boolean held) {}

    public static void encode(PlannerActionPacket msg, FriendlyByteBuf buf) {
        // A null action is sent as SET_PLAN, so decode always reads a real constant.
        buf.writeEnum(msg.action == null ? Action.SET_PLAN : msg.action);
        buf.writeVarInt(msg.presetIndex());
        // trim cuts the name to 96 characters before writeUtf, whose length limit would otherwise
        // reject a longer string; a null name goes out as an empty string.
        buf.writeUtf(trim(msg.name(), MAX_TEXT), MAX_TEXT);
        // The count matches the loop below: with 20 entries, 16 is written and only the first 16
        // entries follow it.
        buf.writeVarInt(Math.min(MAX_ENTRIES, msg.entries.size()));
        for (int i = 0; i < msg.entries.size() && i < MAX_ENTRIES; i++) {
            PlanEntry entry = msg.entries.get(i);
            buf.writeUtf(trim(entry.skillId(), MAX_TEXT), MAX_TEXT);
            buf.writeVarInt(entry.mode());
            buf.writeBoolean(entry.held());
        }
    }

    public static PlannerActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        int presetIndex = buf.readVarInt();
        String name = buf.readUtf(MAX_TEXT);
        // The count read from the wire is clamped to 0..16, so a negative or very large value
        // cannot drive the loop or the list size.
        int count = Math.min(MAX_ENTRIES, Math.max(0, buf.readVarInt()));
        List<PlanEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new PlanEntry(buf.readUtf(MAX_TEXT), buf.readVarInt(), buf.readBoolean()));
        }
        return new PlannerActionPacket(action, presetIndex, name, entries);
    }

    public static void handle(PlannerActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) PlannerSkill.handlePlannerAction(sender, msg);
        });
        ctx.get().setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
