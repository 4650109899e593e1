/*
 * Runs manipulator chat on the server: it builds or looks up persisted channels, lets authorized
 * players open them, stores and broadcasts messages, and replays history. Four static concurrent
 * maps keyed by UUID hold the shared state: the open viewers of each channel, each player's recent
 * send times, their last open time, and one-shot activation permits. Every entry point rechecks
 * isAuthorized against the live manipulator and subordinate relationship, so access ends once the
 * manipulator is offline or loses the skill. Within this class, only clearPlayer removes a
 * player's send and open times.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ManipulatorChatSession {
    /**
     * Sliding-window limits for acquireSendPermit: at most eight sends in any 10 seconds, with at
     * least 250 ms between consecutive sends.
     */
    private static final int MAX_MESSAGES_PER_WINDOW = 8;
    private static final long RATE_LIMIT_WINDOW_MS = 10_000L;
    private static final long MIN_MESSAGE_INTERVAL_MS = 250L;
    /**
     * Minimum gap per player between successful openFor calls.
     */
    private static final long MIN_OPEN_INTERVAL_MS = 2_000L;
    /**
     * 2400 game ticks, which is two minutes at the standard 20 ticks per second.
     */
    private static final long ACTIVATION_LIFETIME_TICKS = 20L * 120L;
    /**
     * Maps a channel id to the players who opened it through openFor; sendMessageFromActiveSession
     * only accepts senders listed here.
     */
    private static final Map<UUID, Set<UUID>> ACTIVE_VIEWERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Deque<Long>> SEND_TIMES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> OPEN_TIMES = new ConcurrentHashMap<>();
    /**
     * Holds at most one permit per player; a new grant overwrites the previous one whatever its
     * type.
     */
    private static final Map<UUID, ActivationPermit> ACTIVATION_PERMITS = new ConcurrentHashMap<>();

    private ManipulatorChatSession() {
    }

    public static ManipulatorChatHistoryData.Channel generalChannel(ServerPlayer manipulator,
                                                                     Collection<ServerPlayer> currentMembers) {
        return channel(manipulator, ManipulatorChatHistoryData.ChannelType.GENERAL, currentMembers, "General");
    }

    public static ManipulatorChatHistoryData.Channel directChannel(ServerPlayer manipulator,
                                                                   ServerPlayer subordinate) {
        return channel(manipulator, ManipulatorChatHistoryData.ChannelType.DIRECT, Set.of(subordinate),
                "Direct: " + subordinate.getDisplayName().getString());
    }

    public static ManipulatorChatHistoryData.Channel groupChannel(ServerPlayer manipulator,
                                                                  Collection<ServerPlayer> members) {
        // The title lists up to four names sorted case-insensitively, then a count of the rest, so
        // six members give a title like "Group: Ann, bob, Cy, Dee +2". The count uses the
        // collection as passed, before channel() filters out the manipulator and non-subordinates.
        String names = members.stream()
                .map(player -> player.getDisplayName().getString())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(4)
                .collect(java.util.stream.Collectors.joining(", "));
        if (members.size() > 4) names += " +" + (members.size() - 4);
        return channel(manipulator, ManipulatorChatHistoryData.ChannelType.GROUP, members, "Group: " + names);
    }

    public static boolean openFor(ManipulatorChatHistoryData.Channel channel, ServerPlayer player) {
        // Authorization is checked before the throttle, so an unauthorized attempt leaves the
        // stored open time untouched.
        if (channel == null || player == null || !isAuthorized(player.server, channel, player)) return false;
        long now = System.currentTimeMillis();
        Long previous = OPEN_TIMES.put(player.getUUID(), now);
        // With opens at 1000 ms and 2500 ms, the second is refused (1500 < 2000) and the stored
        // time stays 1000, so an open at 3000 ms succeeds.
        if (previous != null && now - previous < MIN_OPEN_INTERVAL_MS) {
            // Opened too soon; keep the earlier timestamp so the interval is not extended.
            OPEN_TIMES.put(player.getUUID(), previous);
            return false;
        }
        // The player stays registered as a viewer until close or clearPlayer removes them.
        ACTIVE_VIEWERS.computeIfAbsent(channel.id(), ignored -> ConcurrentHashMap.newKeySet())
                .add(player.getUUID());
        ModNetwork.sendTo(new OpenManipulatorChatPacket(channel.manipulator(), channel.id(), channel.title()), player);
        replayHistoryTo(channel.id(), player);
        return true;
    }

    public static ManipulatorChatHistoryData.Channel latestAuthorizedChannel(ServerPlayer manipulator,
                                                                             ServerPlayer participant) {
        // Returns the first channel the participant may use, in the order the history data lists
        // this manipulator's channels, or null if there is none.
        return ManipulatorChatHistoryData.get(manipulator.server).getChannels(manipulator.getUUID()).stream()
                .filter(channel -> isAuthorized(manipulator.server, channel, participant))
                .findFirst()
                .orElse(null);
    }

    public static boolean sendMessage(UUID channelId, ServerPlayer sender, String message) {
        if (channelId == null || sender == null || message == null) return false;
        ManipulatorChatHistoryData data = ManipulatorChatHistoryData.get(sender.server);
        ManipulatorChatHistoryData.Channel channel = data.getChannel(channelId);
        if (channel == null || !isAuthorized(sender.server, channel, sender)) {
            sender.sendSystemMessage(Component.translatable("troverhaul.transmit.channel_invalid"));
            return false;
        }
        // The send permit is taken only after the channel checks pass, and it stays spent even if
        // addLine then returns null.
        if (!acquireSendPermit(sender)) {
            sender.sendSystemMessage(Component.translatable("troverhaul.transmit.rate_limited"));
            return false;
        }
        ManipulatorChatHistoryData.ChatLine line =
                data.addLine(channelId, sender.getUUID(), sender.getDisplayName().getString(), message);
        if (line == null) return false;
        ChatMessagePacket packet = packet(channel, line, false);
        // Delivery goes to every online player who passes isAuthorized at this moment, not only to
        // open viewers, so members without the screen open still receive the line.
        for (ServerPlayer online : sender.server.getPlayerList().getPlayers()) {
            if (isAuthorized(sender.server, channel, online)) ModNetwork.sendTo(packet, online);
        }
        return true;
    }

    public static boolean sendMessageFromActiveSession(UUID channelId, ServerPlayer sender, String message) {
        // Requires the sender to be a registered viewer of the channel from openFor; sendMessage
        // then repeats the full authorization check and the rate limit.
        Set<UUID> viewers = ACTIVE_VIEWERS.get(channelId);
        if (sender == null || viewers == null || !viewers.contains(sender.getUUID())) {
            if (sender != null) sender.sendSystemMessage(Component.translatable("troverhaul.transmit.channel_invalid"));
            return false;
        }
        return sendMessage(channelId, sender, message);
    }

    public static void grantActivation(ServerPlayer player, ActivationType type) {
        if (player == null || type == null) return;
        // Expiry is measured in overworld game ticks, unlike the wall-clock millisecond throttles.
        long expiresAt = player.server.overworld().getGameTime() + ACTIVATION_LIFETIME_TICKS;
        ACTIVATION_PERMITS.put(player.getUUID(), new ActivationPermit(type, expiresAt));
    }

    public static boolean consumeActivation(ServerPlayer player, ActivationType type) {
        if (player == null || type == null) return false;
        // The permit is removed before it is checked, so each grant allows a single attempt: a
        // wrong type or an expired permit is still used up. Expiry is inclusive, so the permit is
        // valid up to and including the tick expiresAt.
        ActivationPermit permit = ACTIVATION_PERMITS.remove(player.getUUID());
        return permit != null && permit.type() == type
                && permit.expiresAt() >= player.server.overworld().getGameTime();
    }

    public static boolean isAuthorized(MinecraftServer server,
                                       ManipulatorChatHistoryData.Channel channel,
                                       ServerPlayer player) {
        if (server == null || channel == null || player == null) return false;
        // The manipulator must be online and still hold the skill; otherwise the channel is closed
        // to everyone, the manipulator included.
        ServerPlayer manipulator = server.getPlayerList().getPlayer(channel.manipulator());
        if (manipulator == null || !ManipulatorSkill.hasManipulator(manipulator)) return false;
        // The owning manipulator may use every one of its channels.
        if (player.getUUID().equals(channel.manipulator())) return true;
        if (!ManipulatorSkill.isManipulatorSubordinate(manipulator, player)) return false;
        // Subordinates may use their manipulator's GENERAL channels, but DIRECT and GROUP channels
        // only when they are listed as members.
        return channel.type() == ManipulatorChatHistoryData.ChannelType.GENERAL
                || channel.members().contains(player.getUUID());
    }

    public static void close(UUID channelId, UUID viewer) {
        Set<UUID> viewers = ACTIVE_VIEWERS.get(channelId);
        if (viewers == null) return;
        viewers.remove(viewer);
        // The two-argument remove deletes the entry only while it still maps to this same set.
        if (viewers.isEmpty()) ACTIVE_VIEWERS.remove(channelId, viewers);
    }

    public static void clearPlayer(UUID playerId) {
        // Drops the player from every channel's viewer set and deletes sets left empty, then
        // forgets the player's throttle times and any pending activation.
        ACTIVE_VIEWERS.forEach((channel, viewers) -> {
            viewers.remove(playerId);
            if (viewers.isEmpty()) ACTIVE_VIEWERS.remove(channel, viewers);
        });
        SEND_TIMES.remove(playerId);
        OPEN_TIMES.remove(playerId);
        ACTIVATION_PERMITS.remove(playerId);
    }

    public static void replayHistoryTo(UUID channelId, ServerPlayer player) {
        if (player == null) return;
        ManipulatorChatHistoryData data = ManipulatorChatHistoryData.get(player.server);
        ManipulatorChatHistoryData.Channel channel = data.getChannel(channelId);
        if (channel == null || !isAuthorized(player.server, channel, player)) return;
        // Each stored line is sent as its own packet, flagged as a history replay.
        for (ManipulatorChatHistoryData.ChatLine line : data.getLines(channelId)) {
            ModNetwork.sendTo(packet(channel, line, true), player);
        }
    }

    private static ManipulatorChatHistoryData.Channel channel(ServerPlayer manipulator,
                                                              ManipulatorChatHistoryData.ChannelType type,
                                                              Collection<ServerPlayer> members,
                                                              String title) {
        // The manipulator and non-subordinates are filtered out, so the member set holds only
        // subordinates; getOrCreateChannel decides whether an existing channel is reused.
        Set<UUID> memberIds = members.stream()
                .filter(player -> !player.getUUID().equals(manipulator.getUUID()))
                .filter(player -> ManipulatorSkill.isManipulatorSubordinate(manipulator, player))
                .map(ServerPlayer::getUUID)
                .collect(java.util.stream.Collectors.toSet());
        return ManipulatorChatHistoryData.get(manipulator.server)
                .getOrCreateChannel(manipulator.getUUID(), type, memberIds, title);
    }

    private static ChatMessagePacket packet(ManipulatorChatHistoryData.Channel channel,
                                            ManipulatorChatHistoryData.ChatLine line,
                                            boolean historyReplay) {
        // The historyReplay flag lets the packet tell replayed lines apart from live broadcasts.
        return new ChatMessagePacket(channel.manipulator(), channel.id(), channel.title(),
                line.senderId() == null ? new UUID(0L, 0L) : line.senderId(),
                line.sender(), line.message(), line.timestamp(), historyReplay);
    }

    private static boolean acquireSendPermit(ServerPlayer sender) {
        long now = System.currentTimeMillis();
        Deque<Long> times = SEND_TIMES.computeIfAbsent(sender.getUUID(), ignored -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so pruning, checking and appending all happen under its
        // lock.
        synchronized (times) {
            while (!times.isEmpty() && now - times.getFirst() >= RATE_LIMIT_WINDOW_MS) times.removeFirst();
            // With sends at 0 and 200 ms, the second fails the 250 ms gap. Eight accepted sends at
            // 0, 1000, ..., 7000 ms block a ninth until 10000 ms, when the entry at 0 is pruned.
            // Refused attempts are never recorded.
            if (!times.isEmpty() && now - times.getLast() < MIN_MESSAGE_INTERVAL_MS) return false;
            if (times.size() >= MAX_MESSAGES_PER_WINDOW) return false;
            times.addLast(now);
            return true;
        }
    }

    public enum ActivationType {
        MANIPULATOR,
        SUBORDINATE
    }

    private record ActivationPermit(ActivationType type, long expiresAt) {
    }
}
