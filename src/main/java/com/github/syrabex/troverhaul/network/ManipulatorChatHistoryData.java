/*
 * Keeps, once per server, the chat channels each manipulator owns and each channel's message
 * history, as SavedData in the overworld's data storage. Channels are keyed by a UUID derived from
 * owner, type and the other members, so getOrCreateChannel finds the same channel for the same
 * member set in any order. Callers get immutable Channel snapshots and copied line lists while the
 * mutable ChannelData stays inside, and each change marks the data dirty so save writes it to NBT.
 * History is capped at 1000 lines per channel and each manipulator at 64 channels, with the least
 * recently active pruned first.
 */
package com.github.syrabex.troverhaul.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved Manipulator communication channels and their chat history.
 */
public final class ManipulatorChatHistoryData extends SavedData {
    private static final String DATA_NAME = "troverhaul_manipulator_chat_history";
    private static final String TAG_CHANNELS = "Channels";
    private static final String TAG_CHANNEL_ID = "ChannelId";
    private static final String TAG_MANIPULATOR = "Manipulator";
    private static final String TAG_TYPE = "Type";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_MEMBERS = "Members";
    private static final String TAG_LINES = "Lines";
    private static final String TAG_SENDER_ID = "SenderId";
    private static final String TAG_SENDER = "Sender";
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_TIMESTAMP = "Timestamp";
    private static final String TAG_LAST_ACTIVITY = "LastActivity";
    /**
     * Oldest lines past this count are dropped both when a line is added and when history is
     * loaded.
     */
    private static final int MAX_HISTORY_LINES = 1000;
    /**
     * Enforced only before a new channel is created; loading does not prune.
     */
    private static final int MAX_CHANNELS_PER_MANIPULATOR = 64;

    /**
     * Keyed by channel id; insertion order makes save write channels in load and creation order.
     */
    private final Map<UUID, ChannelData> channels = new LinkedHashMap<>();

    private ManipulatorChatHistoryData() {
    }

    /**
     * Rebuilds channels from the Channels list; entries without a Manipulator UUID are skipped,
     * and title and line text are cut to the same limits used when storing.
     */
    private ManipulatorChatHistoryData(CompoundTag tag) {
        ListTag savedChannels = tag.getList(TAG_CHANNELS, Tag.TAG_COMPOUND);
        for (int i = 0; i < savedChannels.size(); i++) {
            CompoundTag saved = savedChannels.getCompound(i);
            if (!saved.hasUUID(TAG_MANIPULATOR)) continue;

            UUID manipulator = saved.getUUID(TAG_MANIPULATOR);
            ChannelType type = readType(saved.getString(TAG_TYPE));
            String title = clean(saved.getString(TAG_TITLE), 128);
            // A missing or blank title falls back to General for GENERAL channels and Transmit for
            // DIRECT and GROUP.
            if (title.isBlank()) title = type == ChannelType.GENERAL ? "General" : "Transmit";

            Set<UUID> members = new HashSet<>();
            ListTag savedMembers = saved.getList(TAG_MEMBERS, Tag.TAG_INT_ARRAY);
            for (Tag memberTag : savedMembers) {
                // Only four-int arrays are read as UUIDs; other member entries are skipped.
                if (memberTag instanceof IntArrayTag intArray
                        && intArray.getAsIntArray().length == 4) {
                    members.add(NbtUtils.loadUUID(intArray));
                }
            }

            // Older saves without a stored id get the id derived from their saved members.
            UUID channelId = saved.hasUUID(TAG_CHANNEL_ID) ? saved.getUUID(TAG_CHANNEL_ID)
                    : channelId(manipulator, type, members);

            Deque<ChatLine> lines = readLines(saved.getList(TAG_LINES, Tag.TAG_COMPOUND));
            // Without a stored LastActivity the last line's timestamp is used, or 0 for an empty
            // channel, which makes it the first candidate for pruning.
            long lastActivity = saved.contains(TAG_LAST_ACTIVITY, Tag.TAG_LONG)
                    ? saved.getLong(TAG_LAST_ACTIVITY) : (lines.isEmpty() ? 0L : lines.getLast().timestamp());
            channels.put(channelId,
                    new ChannelData(channelId, manipulator, type, title, members, lines, lastActivity));
        }
    }

    /**
     * Always uses the overworld's storage, so one instance serves the whole server; the
     * no-argument constructor makes an empty instance when nothing is saved, and load reads an
     * existing one.
     */
    public static ManipulatorChatHistoryData get(MinecraftServer server) {
        ServerLevel level = server.overworld();
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ManipulatorChatHistoryData::new, ManipulatorChatHistoryData::load),
                DATA_NAME);
    }

    public Channel getOrCreateChannel(UUID manipulator, ChannelType type,
                                      Collection<UUID> members, String title) {
        // Drops null ids and the manipulator itself, the same filtering channelId applies, so the
        // stored members match the set the id was derived from.
        Set<UUID> normalizedMembers = members == null ? Set.of()
                : members.stream().filter(id -> id != null && !id.equals(manipulator))
                .collect(Collectors.toUnmodifiableSet());
        UUID id = channelId(manipulator, type, normalizedMembers);
        ChannelData existing = channels.get(id);
        if (existing != null) {
            // A non-blank title that differs from the stored one replaces it; a blank title keeps
            // the old one.
            if (!title.isBlank() && !existing.title.equals(title)) {
                existing.title = clean(title, 128);
                setDirty();
            }
            return existing.snapshot();
        }

        // Pruning runs before the insert, so the owner ends with at most 64 channels; its removals
        // are persisted by the setDirty below.
        pruneChannels(manipulator);
        ChannelData created = new ChannelData(id, manipulator, type, clean(title, 128),
                normalizedMembers, new ArrayDeque<>(), System.currentTimeMillis());
        channels.put(id, created);
        setDirty();
        return created.snapshot();
    }

    public Channel getChannel(UUID channelId) {
        ChannelData channel = channels.get(channelId);
        return channel == null ? null : channel.snapshot();
    }

    /**
     * Most recently active first; channels of other manipulators are filtered out.
     */
    public List<Channel> getChannels(UUID manipulator) {
        return channels.values().stream()
                .filter(channel -> channel.manipulator.equals(manipulator))
                .sorted(Comparator.comparingLong((ChannelData channel) -> channel.lastActivity).reversed())
                .map(ChannelData::snapshot)
                .toList();
    }

    public List<ChatLine> getLines(UUID channelId) {
        ChannelData channel = channels.get(channelId);
        // Returns a copy, so later additions do not change a list a caller holds.
        return channel == null ? List.of() : List.copyOf(channel.lines);
    }

    /**
     * Returns null for an unknown channel id. Sender names are cut to 64 characters and messages
     * to 500.
     */
    public ChatLine addLine(UUID channelId, UUID senderId, String sender, String message) {
        ChannelData channel = channels.get(channelId);
        if (channel == null) return null;
        while (channel.lines.size() >= MAX_HISTORY_LINES) channel.lines.removeFirst();
        ChatLine line = new ChatLine(senderId, clean(sender, 64), clean(message, 500),
                System.currentTimeMillis());
        channel.lines.addLast(line);
        // Activity time follows the newest line, which moves the channel to the top of getChannels
        // and last in line for pruning.
        channel.lastActivity = line.timestamp();
        setDirty();
        return line;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag savedChannels = new ListTag();
        for (ChannelData channel : channels.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putUUID(TAG_CHANNEL_ID, channel.id);
            saved.putUUID(TAG_MANIPULATOR, channel.manipulator);
            saved.putString(TAG_TYPE, channel.type.name());
            saved.putString(TAG_TITLE, channel.title);
            saved.putLong(TAG_LAST_ACTIVITY, channel.lastActivity);

            ListTag members = new ListTag();
            // Members are sorted by string form so the same set always saves in the same order.
            channel.members.stream()
                    .sorted(Comparator.comparing(UUID::toString))
                    .map(NbtUtils::createUUID)
                    .forEach(members::add);
            saved.put(TAG_MEMBERS, members);

            ListTag lines = new ListTag();
            for (ChatLine line : channel.lines) {
                CompoundTag savedLine = new CompoundTag();
                // Lines without a sender id save no SenderId, and readLines reads them back as
                // null.
                if (line.senderId() != null) savedLine.putUUID(TAG_SENDER_ID, line.senderId());
                savedLine.putString(TAG_SENDER, line.sender());
                savedLine.putString(TAG_MESSAGE, line.message());
                savedLine.putLong(TAG_TIMESTAMP, line.timestamp());
                lines.add(savedLine);
            }
            saved.put(TAG_LINES, lines);
            savedChannels.add(saved);
        }
        tag.put(TAG_CHANNELS, savedChannels);
        return tag;
    }

    /**
     * Name-based UUID of a key built from the type, the manipulator and the member ids sorted as
     * strings and joined by commas, after nulls and the manipulator are dropped. Example: type
     * GROUP, manipulator M and members B, M, A give a key ending in GROUP:M:A,B, the same as for
     * members A, B, so neither order nor the owner's presence changes the id. A null collection
     * gives an empty member part.
     */
    public static UUID channelId(UUID manipulator, ChannelType type, Collection<UUID> members) {
        String memberKey = members == null ? "" : members.stream()
                .filter(id -> id != null && !id.equals(manipulator))
                .map(UUID::toString)
                .sorted()
                .collect(Collectors.joining(","));
        String key = "troverhaul:transmit:" + type.name() + ":" + manipulator + ":" + memberKey;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    private static ManipulatorChatHistoryData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new ManipulatorChatHistoryData(tag);
    }

    private static Deque<ChatLine> readLines(ListTag savedLines) {
        Deque<ChatLine> lines = new ArrayDeque<>();
        // Reads only the last 1000 entries: a list of 1200 starts at index 200. A missing
        // timestamp becomes 0.
        int start = Math.max(0, savedLines.size() - MAX_HISTORY_LINES);
        for (int i = start; i < savedLines.size(); i++) {
            CompoundTag saved = savedLines.getCompound(i);
            UUID senderId = saved.hasUUID(TAG_SENDER_ID) ? saved.getUUID(TAG_SENDER_ID) : null;
            long timestamp = saved.contains(TAG_TIMESTAMP, Tag.TAG_LONG)
                    ? saved.getLong(TAG_TIMESTAMP) : 0L;
            lines.addLast(new ChatLine(senderId, clean(saved.getString(TAG_SENDER), 64),
                    clean(saved.getString(TAG_MESSAGE), 500), timestamp));
        }
        return lines;
    }

    /**
     * Removes the least recently active channels until there is room for one more. A GENERAL
     * channel is requeued at the back instead of removed. It is removed only when no channel of
     * another type is left, which keeps the loop from spinning.
     */
    private void pruneChannels(UUID manipulator) {
        List<ChannelData> owned = channels.values().stream()
                .filter(channel -> channel.manipulator.equals(manipulator))
                .sorted(Comparator.comparingLong(channel -> channel.lastActivity))
                .collect(Collectors.toCollection(ArrayList::new));
        // owned is sorted by ascending lastActivity, so removeFirst takes the least recently
        // active. Example: with 64 owned, the oldest GENERAL and a DIRECT next, GENERAL is
        // requeued and DIRECT removed, leaving 63. If all 64 are GENERAL, the oldest is removed.
        while (owned.size() >= MAX_CHANNELS_PER_MANIPULATOR) {
            ChannelData oldest = owned.removeFirst();
            if (oldest.type == ChannelType.GENERAL
                    && owned.stream().anyMatch(channel -> channel.type != ChannelType.GENERAL)) {
                owned.add(oldest);
                continue;
            }
            channels.remove(oldest.id);
        }
    }

    /**
     * Unknown or empty type names load as GENERAL instead of failing the load.
     */
    private static ChannelType readType(String value) {
        try {
            return ChannelType.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return ChannelType.GENERAL;
        }
    }

    /**
     * Null becomes an empty string, and longer text is cut to maxLength chars: 130 characters with
     * a limit of 128 keep the first 128.
     */
    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public enum ChannelType {
        GENERAL,
        DIRECT,
        GROUP
    }

    /**
     * Value taken when a channel is read; later title or activity changes do not appear in it.
     */
    public record Channel(UUID id, UUID manipulator, ChannelType type, String title,
                          Set<UUID> members, long lastActivity) {
    }

    public record ChatLine(UUID senderId, String sender, String message, long timestamp) {
    }

    private static final class ChannelData {
        private final UUID id;
        private final UUID manipulator;
        private final ChannelType type;
        private String title;
        private final Set<UUID> members;
        private final Deque<ChatLine> lines;
        private long lastActivity;

        private ChannelData(UUID id, UUID manipulator, ChannelType type, String title,
                            Set<UUID> members, Deque<ChatLine> lines, long lastActivity) {
            this.id = id;
            this.manipulator = manipulator;
            this.type = type;
            this.title = title;
            // Immutable copy, so a set passed in or returned through a snapshot cannot change the
            // stored members; Set.copyOf rejects null elements, which both callers have already
            // removed.
            this.members = Set.copyOf(members);
            this.lines = lines;
            this.lastActivity = lastActivity;
        }

        /**
         * Shares the immutable members set and copies the current title and activity time.
         */
        private Channel snapshot() {
            return new Channel(id, manipulator, type, title, members, lastActivity);
        }
    }
}
