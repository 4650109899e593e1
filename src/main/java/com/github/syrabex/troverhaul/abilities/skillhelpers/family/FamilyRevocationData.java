/*
 * Keeps a server-wide set of revoked owner/member pairs, stored as world saved data. Each pair is
 * one "owner:member" string. revoke and restore mark the data dirty only when the set actually
 * changes, so it is rewritten only then. get loads the stored set, or creates an empty one the
 * first time.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.family;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class FamilyRevocationData extends SavedData {
    private static final String DATA_NAME = "troverhaul_family_revocations";
    private static final String TAG_REVOKED = "Revoked";

    /**
     * Each key is ordered, so (A, B) and (B, A) are separate entries.
     */
    private final Set<String> revoked = new HashSet<>();

    private FamilyRevocationData() {
    }

    private FamilyRevocationData(CompoundTag tag) {
        ListTag entries = tag.getList(TAG_REVOKED, Tag.TAG_STRING);
        for (int i = 0; i < entries.size(); i++) {
            this.revoked.add(entries.getString(i));
        }
    }

    public static FamilyRevocationData get(MinecraftServer server) {
        // The data is always kept in the overworld's storage, so every dimension sees the same
        // set.
        ServerLevel level = server.overworld();
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FamilyRevocationData::new, FamilyRevocationData::load), DATA_NAME);
    }

    public boolean isRevoked(UUID ownerId, UUID memberId) {
        return this.revoked.contains(key(ownerId, memberId));
    }

    public void revoke(UUID ownerId, UUID memberId) {
        if (this.revoked.add(key(ownerId, memberId))) {
            this.setDirty();
        }
    }

    public void restore(UUID ownerId, UUID memberId) {
        if (this.revoked.remove(key(ownerId, memberId))) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Entries come from a HashSet, so the saved order is arbitrary; loading does not depend on
        // it.
        this.revoked.forEach(value -> entries.add(StringTag.valueOf(value)));
        tag.put(TAG_REVOKED, entries);
        return tag;
    }

    private static FamilyRevocationData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new FamilyRevocationData(tag);
    }

    private static String key(UUID ownerId, UUID memberId) {
        return ownerId + ":" + memberId;
    }
}
