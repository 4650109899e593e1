/*
 * Keeps chat lines in a static map keyed by UUID and unread counters in another, so both outlive
 * any screen instance. Each add appends to a deque for the id and drops the oldest line once 1000
 * are held. Each get returns an immutable snapshot, and clear removes the id from both maps.
 */
package com.github.syrabex.troverhaul.client.screen;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Client-side store of manipulator chat messages keyed by manipulator id
 * plus per-channel unread counters. Held in static maps, so messages are kept
 * independently of whether a chat screen is open.
 */
public final class ManipulatorChatHistory {

    private ManipulatorChatHistory() {}

    /**
     * Applies separately to each id's deque and to each unread counter.
     */
    private static final int MAX_LINES = 1000;

    private static final Map<UUID, Deque<Component>> HISTORY = new HashMap<>();
    private static final Map<UUID, Integer> UNREAD = new HashMap<>();

    public static void add(UUID manipulatorId, Component text) {
        Deque<Component> list = HISTORY.computeIfAbsent(manipulatorId, id -> new ArrayDeque<>());

        // Evicting before appending keeps the deque at MAX_LINES at most: with 1000 lines held,
        // the 1001st add drops the first.
        if (list.size() >= MAX_LINES) {
            list.removeFirst();
        }

        list.addLast(text);
    }

    public static List<Component> get(UUID manipulatorId) {
        Deque<Component> list = HISTORY.get(manipulatorId);
        // The copy means callers cannot change the stored deque. An id with no entry yields an
        // empty list instead of null.
        return list == null ? Collections.emptyList() : List.copyOf(list);
    }

    public static void clear(UUID manipulatorId) {
        HISTORY.remove(manipulatorId);
        UNREAD.remove(manipulatorId);
    }

    public static int markUnread(UUID channelId) {
        // The count saturates at MAX_LINES, so once a channel reaches 1000 every later call keeps
        // returning 1000.
        int count = Math.min(MAX_LINES, UNREAD.getOrDefault(channelId, 0) + 1);
        UNREAD.put(channelId, count);
        return count;
    }

    public static void clearUnread(UUID channelId) {
        UNREAD.remove(channelId);
    }
}
