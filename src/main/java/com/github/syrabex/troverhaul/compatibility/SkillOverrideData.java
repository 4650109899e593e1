/*
 * Persists the skill override lists as world saved data on the overworld: a mod id whitelist, a
 * mod id blacklist and a set of specific skill ids. Each list is stored as one comma-joined string
 * tag and parsed back into a set on load. get() returns the shared instance, and the gamerule
 * manager changes its sets in place. After a change, setDirty() must be called for save() to write
 * it.
 */
package com.github.syrabex.troverhaul.compatibility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class SkillOverrideData extends SavedData {
    private static final String DATA_NAME = "troverhaul_skill_overrides";

    private static final String DEFAULT_WHITELIST = "tensura,manascore";
    private static final String DEFAULT_BLACKLIST = "";
    private static final String DEFAULT_SPECIFIC = "";

    private final Set<String> whitelist = new HashSet<>();
    private final Set<String> blacklist = new HashSet<>();
    private final Set<ResourceLocation> specific = new HashSet<>();

    /**
     * A fresh save starts with the whitelist {tensura, manascore} and with empty blacklist and
     * specific sets.
     */
    public SkillOverrideData() {
        whitelist.addAll(parseStringSet(DEFAULT_WHITELIST));
        blacklist.addAll(parseStringSet(DEFAULT_BLACKLIST));
        specific.addAll(parseRLSet(DEFAULT_SPECIFIC));
    }
    /**
     * Fields start empty, so a tag that lacks a key leaves that list empty instead of falling back
     * to the defaults.
     */
    public SkillOverrideData(CompoundTag nbt) {
        this.loadFromTag(nbt);
    }

    private void loadFromTag(CompoundTag nbt) {
        if (nbt.contains("Whitelist")) {
            whitelist.clear();
            whitelist.addAll(parseStringSet(nbt.getString("Whitelist")));
        }
        if (nbt.contains("Blacklist")) {
            blacklist.clear();
            blacklist.addAll(parseStringSet(nbt.getString("Blacklist")));
        }
        if (nbt.contains("Specific")) {
            specific.clear();
            specific.addAll(parseRLSet(nbt.getString("Specific")));
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // HashSet order is unspecified, so the joined string may come out in a different order
        // between saves; only membership matters when it is parsed back.
        tag.putString("Whitelist", String.join(",", whitelist));
        tag.putString("Blacklist", String.join(",", blacklist));
        tag.putString("Specific",
                specific.stream().map(ResourceLocation::toString).collect(Collectors.joining(","))
        );
        return tag;
    }

    /**
     * Returns the live set rather than a copy; edits made through it are written only after
     * setDirty().
     */
    public Set<String> getWhitelist() {
        return whitelist;
    }

    public Set<String> getBlacklist() {
        return blacklist;
    }

    public Set<ResourceLocation> getSpecific() {
        return specific;
    }

    /**
     * Splits on commas, trims each entry and drops blank ones: " tensura, ,manascore " becomes
     * {tensura, manascore}.
     */
    private Set<String> parseStringSet(String nbtString) {
        if (nbtString == null || nbtString.isEmpty()) return new HashSet<>();

        return Arrays.stream(nbtString.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Entries that tryParse rejects come back null and are filtered out.
     */
    private Set<ResourceLocation> parseRLSet(String nbtString) {
        if (nbtString == null || nbtString.isEmpty()) return new HashSet<>();

        return Arrays.stream(nbtString.split(","))
                .map(String::trim)
                .map(ResourceLocation::tryParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * computeIfAbsent on the overworld storage creates the no-arg default when nothing is stored
     * under DATA_NAME and loads the stored data otherwise. Later calls return the same cached
     * instance, so every dimension shares one copy.
     */
    public static SkillOverrideData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        DimensionDataStorage storage = overworld.getDataStorage();

        SavedData.Factory<SkillOverrideData> factory = new SavedData.Factory<>(
                SkillOverrideData::new,
                SkillOverrideData::load
        );

        return storage.computeIfAbsent(factory, DATA_NAME);
    }

    private static SkillOverrideData load(CompoundTag tag, HolderLookup.Provider provider) {
        return new SkillOverrideData(tag);
    }
}
