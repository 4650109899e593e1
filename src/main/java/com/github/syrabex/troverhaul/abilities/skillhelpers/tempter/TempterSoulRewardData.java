/*
 * Keeps per-player pending soul rewards and a set of offline-eligible players in saved data on the
 * overworld, so both survive server restarts. Each queue call adds magicules and one soul to the
 * owner's entry. take hands the sum out once by removing it, and discard drops it unclaimed.
 * Mutators mark the data dirty only when something changed, and save and the tag constructor
 * round-trip both collections as NBT lists keyed by owner UUID.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.tempter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TempterSoulRewardData extends SavedData {
    private static final String DATA_NAME = "troverhaul_tempter_soul_rewards";
    private static final String TAG_PENDING = "Pending";
    private static final String TAG_OFFLINE_ELIGIBLE = "OfflineEligible";

    private final Map<UUID, PendingReward> pending = new HashMap<>();
    private final Set<UUID> offlineEligible = new HashSet<>();

    private TempterSoulRewardData() {
    }

    private TempterSoulRewardData(CompoundTag tag) {
        // Entries that lack an owner are skipped.
        ListTag entries = tag.getList(TAG_PENDING, Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (!entry.hasUUID("Owner")) {
                continue;
            }
            // Negative stored values are clamped to zero, and an entry is kept only if both totals
            // are positive, so zeroed entries disappear on load.
            double magicules = Math.max(0.0D, entry.getDouble("Magicules"));
            int souls = Math.max(0, entry.getInt("Souls"));
            if (magicules > 0.0D && souls > 0) {
                pending.put(entry.getUUID("Owner"), new PendingReward(magicules, souls));
            }
        }
        ListTag eligibleEntries = tag.getList(TAG_OFFLINE_ELIGIBLE, Tag.TAG_COMPOUND);
        for (int i = 0; i < eligibleEntries.size(); i++) {
            CompoundTag entry = eligibleEntries.getCompound(i);
            if (entry.hasUUID("Owner")) {
                offlineEligible.add(entry.getUUID("Owner"));
            }
        }
    }

    /**
     * computeIfAbsent loads stored data through load or otherwise builds an empty instance.
     * Anchoring it to the overworld gives one shared instance per server, whichever dimension the
     * caller is in.
     */
    public static TempterSoulRewardData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TempterSoulRewardData::new, TempterSoulRewardData::load),
                DATA_NAME
        );
    }

    public void setOfflineEligible(UUID owner, boolean eligible) {
        // Set.add and Set.remove report whether the set changed, so repeated calls with the same
        // value do not mark the data dirty.
        boolean changed = eligible ? offlineEligible.add(owner) : offlineEligible.remove(owner);
        if (changed) {
            setDirty();
        }
    }

    public boolean wasEligibleWhenOffline(UUID owner) {
        return offlineEligible.contains(owner);
    }

    public void queue(UUID owner, double magicules) {
        // Null owners and NaN, infinite, zero or negative amounts are ignored. For example,
        // queue(a, 10) then queue(a, 5) leaves 15 magicules and 2 souls for a.
        if (owner == null || !Double.isFinite(magicules) || magicules <= 0.0D) {
            return;
        }
        pending.merge(owner, new PendingReward(magicules, 1), PendingReward::merge);
        setDirty();
    }

    /**
     * Returns null when nothing is pending; removing the entry means the same reward cannot be
     * taken twice.
     */
    public PendingReward take(UUID owner) {
        PendingReward reward = pending.remove(owner);
        if (reward != null) {
            setDirty();
        }
        return reward;
    }

    public void discard(UUID owner) {
        if (pending.remove(owner) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        pending.forEach((owner, reward) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            entry.putDouble("Magicules", reward.magicules());
            entry.putInt("Souls", reward.souls());
            entries.add(entry);
        });
        tag.put(TAG_PENDING, entries);
        ListTag eligibleEntries = new ListTag();
        offlineEligible.forEach(owner -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            eligibleEntries.add(entry);
        });
        tag.put(TAG_OFFLINE_ELIGIBLE, eligibleEntries);
        return tag;
    }

    private static TempterSoulRewardData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new TempterSoulRewardData(tag);
    }

    public record PendingReward(double magicules, int souls) {
        /**
         * Sums both fields; it is the merge function queue uses when the owner already has a
         * pending reward.
         */
        private PendingReward merge(PendingReward other) {
            return new PendingReward(magicules + other.magicules, souls + other.souls);
        }
    }
}
