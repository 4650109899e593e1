/*
 * Keeps the client's record of which players are disguised, in one static map keyed by player
 * UUID, for the disguise renderer to read. handlePacket resolves the entity type id through the
 * entity type registry and decodes the appraisal tag, then passes everything to apply. apply
 * either stores a new Disguise or removes the entry, and a later call for the same player replaces
 * the earlier one. get reads by player, while clear and clearAll drop one entry or every entry.
 */
package com.github.syrabex.troverhaul.client.imitator;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationSnapshots;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public final class ImitatorClientState {
    /**
     * One entry per player UUID; put in apply overwrites any earlier disguise for that player.
     */
    private static final Map<UUID, Disguise> DISGUISES = new HashMap<>();

    private ImitatorClientState() {}

    public static void handlePacket(UUID playerId,
                                    ResourceLocation disguiseId,
                                    boolean playerDisguise,
                                    CompoundTag disguiseNbt,
                                    CompoundTag appraisalTag,
                                    byte[] skinBytes,
                                    byte[] capeBytes,
                                    String skinModel,
                                    double cameraHeight) {
        if (playerId == null) {
            return;
        }
        // A null id skips the registry lookup and leaves the type null.
        EntityType<?> type = disguiseId == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.get(disguiseId);
        // With neither an entity type nor a player disguise there is nothing to draw, so the
        // packet acts as a removal of the current disguise.
        if (type == null && !playerDisguise) {
            clear(playerId);
            return;
        }
        ImitationSnapshots.AppraisalSnapshot appraisal = appraisalTag == null
                ? null
                : ImitationSnapshots.AppraisalSnapshot.load(appraisalTag);
        apply(
                playerId,
                type,
                playerDisguise,
                disguiseNbt,
                appraisal,
                skinBytes,
                capeBytes,
                skinModel,
                cameraHeight);
    }

    public static void apply(UUID playerId,
                             EntityType<?> type,
                             boolean playerDisguise,
                             CompoundTag disguiseNbt,
                             ImitationSnapshots.AppraisalSnapshot appraisal,
                             byte[] skinBytes, byte[] capeBytes, String skinModel,
                             double cameraHeight) {
        if (playerId == null) {
            return;
        }
        // apply is public and can be called without handlePacket, so it repeats the same removal
        // rule itself.
        if (type == null && !playerDisguise) {
            clear(playerId);
            return;
        }
        // The NBT is copied and both byte arrays are cloned, so later changes to the caller's
        // objects do not reach the stored disguise; appraisal and skinModel are stored as given.
        DISGUISES.put(
                playerId,
                new Disguise(
                        type,
                        playerDisguise,
                        disguiseNbt == null ? null : disguiseNbt.copy(),
                        appraisal,
                        skinBytes == null ? null : skinBytes.clone(),
                        capeBytes == null ? null : capeBytes.clone(),
                        skinModel,
                        cameraHeight));
    }

    /**
     * Empty when the player has no stored disguise.
     */
    public static Optional<Disguise> get(Player player) {
        return Optional.ofNullable(DISGUISES.get(player.getUUID()));
    }

    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        DISGUISES.remove(playerId);
    }

    public static void clearAll() {
        DISGUISES.clear();
    }

    /**
     * Immutable view of one disguise; type may be null when playerDisguise is true, and the record
     * accessors hand out the stored arrays and tag themselves.
     */
    public record Disguise(
            EntityType<?> type,
            boolean playerDisguise,
            CompoundTag disguiseNbt,
            ImitationSnapshots.AppraisalSnapshot appraisal,
            byte[] skinBytes,
            byte[] capeBytes,
            String skinModel,
            double cameraHeight) {
    }
}
