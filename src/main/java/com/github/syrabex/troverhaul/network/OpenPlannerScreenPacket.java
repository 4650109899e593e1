/*
 * Sends planner data to the client: a screen mode, selectable options, the current plan, and a few
 * presets that each hold their own plan. encode and decode walk the same field order. writeEntries
 * and readEntries serve both the current plan and every preset, so one entry layout is shared.
 * Each list is capped on both sides, so 300 options are sent as 256 and any plan carries at most
 * 16 entries. handle opens the planner through the proxy on the client main thread.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenPlannerScreenPacket(
        ScreenMode mode,
        List<PlannerOption> options,
        List<PlanEntry> currentPlan,
        List<Preset> presets
) {
    /**
     * In the worst case one packet holds 256 options, 16 current-plan entries and 5 presets of 16
     * entries each.
     */
    private static final int MAX_OPTIONS = 256;
    private static final int MAX_ENTRIES = 16;
    private static final int MAX_PRESETS = 5;
    private static final int MAX_TEXT = 96;

    public enum ScreenMode {
        STRATEGY,
        PRESETS
    }

    public static void encode(OpenPlannerScreenPacket packet, FriendlyByteBuf buffer) {
        // A null mode is sent as STRATEGY.
        ScreenMode mode = packet.mode == null ? ScreenMode.STRATEGY : packet.mode;
        buffer.writeEnum(mode);
        // Count and loop share the 256 cap, keeping the count equal to the records written.
        buffer.writeVarInt(Math.min(MAX_OPTIONS, packet.options.size()));
        for (int index = 0; index < packet.options.size() && index < MAX_OPTIONS; index++) {
            PlannerOption option = packet.options.get(index);
            writeOption(buffer, option);
        }
        // The current plan sits between the options and the presets on the wire, so decode reads
        // it at the same point.
        writeEntries(buffer, packet.currentPlan);
        buffer.writeVarInt(Math.min(MAX_PRESETS, packet.presets.size()));
        for (int index = 0; index < packet.presets.size() && index < MAX_PRESETS; index++) {
            Preset preset = packet.presets.get(index);
            // Each preset is written as index, name, empty flag, then its entry block; decode
            // passes the Preset constructor arguments in that order, read left to right.
            buffer.writeVarInt(preset.index());
            buffer.writeUtf(trim(preset.name, MAX_TEXT), MAX_TEXT);
            buffer.writeBoolean(preset.empty);
            writeEntries(buffer, preset.entries);
        }
    }

    public static OpenPlannerScreenPacket decode(FriendlyByteBuf buffer) {
        ScreenMode mode = buffer.readEnum(ScreenMode.class);
        // Clamped to 0..256, so a negative count reads no options.
        int optionCount = Math.min(MAX_OPTIONS, Math.max(0, buffer.readVarInt()));
        List<PlannerOption> options = new ArrayList<>();
        for (int index = 0; index < optionCount; index++) {
            options.add(readOption(buffer));
        }
        List<PlanEntry> currentPlan = readEntries(buffer);
        int presetCount = Math.min(MAX_PRESETS, Math.max(0, buffer.readVarInt()));
        List<Preset> presets = new ArrayList<>();
        for (int index = 0; index < presetCount; index++) {
            presets.add(new Preset(buffer.readVarInt(), buffer.readUtf(MAX_TEXT), buffer.readBoolean(), readEntries(buffer)));
        }
        return new OpenPlannerScreenPacket(mode, options, currentPlan, presets);
    }

    public static void handle(OpenPlannerScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only acted on when received on the client.
        if (!context.isClientSide()) {
            return;
        }
        context.enqueueWork(() -> Troverhaul.PROXY.openPlanner(packet));
        context.setPacketHandled(true);
    }

    /**
     * Writes skill id, mode number, skill name, mode name and default-held flag; readOption must
     * read these five fields in the same order.
     */
    private static void writeOption(FriendlyByteBuf buffer, PlannerOption option) {
        buffer.writeUtf(trim(option.skillId, MAX_TEXT), MAX_TEXT);
        buffer.writeVarInt(option.mode);
        buffer.writeUtf(trim(option.skillName, MAX_TEXT), MAX_TEXT);
        buffer.writeUtf(trim(option.modeName, MAX_TEXT), MAX_TEXT);
        buffer.writeBoolean(option.defaultHeld);
    }

    private static PlannerOption readOption(FriendlyByteBuf buffer) {
        return new PlannerOption(
                buffer.readUtf(MAX_TEXT),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT),
                buffer.readUtf(MAX_TEXT),
                buffer.readBoolean()
        );
    }

    /**
     * Writes a count capped at 16, then that many entries; readEntries applies the same cap when
     * reading.
     */
    private static void writeEntries(FriendlyByteBuf buffer, List<PlanEntry> entries) {
        buffer.writeVarInt(Math.min(MAX_ENTRIES, entries.size()));
        for (int index = 0; index < entries.size() && index < MAX_ENTRIES; index++) {
            PlanEntry entry = entries.get(index);
            buffer.writeUtf(trim(entry.skillId, MAX_TEXT), MAX_TEXT);
            buffer.writeVarInt(entry.mode);
            buffer.writeUtf(trim(entry.skillName, MAX_TEXT), MAX_TEXT);
            buffer.writeUtf(trim(entry.modeName, MAX_TEXT), MAX_TEXT);
            buffer.writeBoolean(entry.held);
        }
    }

    private static List<PlanEntry> readEntries(FriendlyByteBuf buffer) {
        // Clamps to 0..16, so a negative count gives an empty plan.
        int size = Math.min(MAX_ENTRIES, Math.max(0, buffer.readVarInt()));
        List<PlanEntry> entries = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            entries.add(new PlanEntry(
                    buffer.readUtf(MAX_TEXT),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readUtf(MAX_TEXT),
                    buffer.readBoolean()
            ));
        }
        return entries;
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

    public record PlannerOption(String skillId, int mode, String skillName, String modeName, boolean defaultHeld) {
    }

    public record PlanEntry(String skillId, int mode, String skillName, String modeName, boolean held) {
    }

    /**
     * The entries list is encoded through writeEntries, so a preset shares the 16-entry cap.
     */
    public record Preset(int index, String name, boolean empty, List<PlanEntry> entries) {
    }
}
