package com.github.syrabex.troverhaul.compatibility;

import com.github.syrabex.troverhaul.Troverhaul;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Manages skill overrides for conflicting skills.
 * Detects conflicts with other mods and creates replacement mappings.
 */
@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD)
public class SkillOverrideManager {
    // Map: Original skill ResourceLocation -> replacement skill instance
    private static final Map<ResourceLocation, ManasSkill> OVERRIDE_MAPPINGS = new ConcurrentHashMap<>();

    // Map: Original skill ResourceLocation -> troverhaul skill ResourceLocation
    private static final Map<ResourceLocation, ResourceLocation> ORIGINAL_TO_REPLACEMENT = new ConcurrentHashMap<>();

    // Set of conflicting skill ResourceLocations
    private static final Set<ResourceLocation> DETECTED_CONFLICTS = ConcurrentHashMap.newKeySet();

    // Set of skills that have been overridden
    private static final Set<ResourceLocation> OVERRIDDEN_SKILLS = ConcurrentHashMap.newKeySet();

    /**
     * Plain static flag with no synchronization; it only stops a second scan once a scan has
     * completed, and reset() clears it.
     */
    private static boolean conflictsDetected = false;

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred with enqueueWork so the registry is scanned on the main thread after parallel
        // mod setup, when other mods' skills are registered.
        event.enqueueWork(() -> {
            Troverhaul.LOGGER.info("Initializing skill override system...");
            detectConflictsOnce();
            logConflictSummary();
        });
    }

    /**
     * Detect conflicting skill ResourceLocations from other mods (one-time operation)
     * This only detects conflicts, but does not create overrides yet
     */
    private static void detectConflictsOnce() {
        // Also called from applyOverrides on every server start, so the scan runs at most once
        // until reset() clears the flag.
        if (conflictsDetected) {
            return;
        }

        Set<ResourceLocation> ourSkillNames = getOurSkillNames();

        Registrar<ManasSkill> skillRegistry = SkillAPI.getSkillRegistry();

        // Returning here leaves conflictsDetected false, so a later applyOverrides call tries the
        // scan again.
        if (skillRegistry == null) {
            Troverhaul.LOGGER.warn("Skill registry is null, cannot detect conflicts");
            return;
        }

        for (ResourceLocation skillLocation : skillRegistry.getIds()) {
            // Our own namespace is skipped so a troverhaul skill never counts as conflicting with
            // itself.
            if (skillLocation.getNamespace().equals("troverhaul")) continue;

            // A foreign skill conflicts when it shares its path with one of ours
            if (ourSkillNames.contains(ResourceLocation.fromNamespaceAndPath("troverhaul", skillLocation.getPath()))) {
                // A set, so a repeated scan after reset adds nothing twice.
                DETECTED_CONFLICTS.add(skillLocation);
                Troverhaul.LOGGER.info("Detected conflicting skill: {} from mod {}",
                    skillLocation, skillLocation.getNamespace());
            }
        }

        // Set only after the loop completes, so an exception thrown mid-scan allows a retry.
        conflictsDetected = true;
    }

    /**
     * Get the set of skill names that we provide overrides for
     */
    private static Set<ResourceLocation> getOurSkillNames() {
        // Only these three paths can ever produce a conflict; a new replacement skill must be
        // added here as well as registered.
        Set<ResourceLocation> names = new HashSet<>();
        names.add(ResourceLocation.fromNamespaceAndPath("troverhaul", "avenger"));
        names.add(ResourceLocation.fromNamespaceAndPath("troverhaul", "manipulator"));
        names.add(ResourceLocation.fromNamespaceAndPath("troverhaul", "tempter"));
        return names;
    }

    /**
     * Apply skill overrides if the corresponding gamerules are enabled
     * This is called when a server starts
     */
    public static void applyOverrides(MinecraftServer server) {
        if (server == null) {
            Troverhaul.LOGGER.warn("Server is null, cannot apply skill overrides");
            return;
        }

        // Covers servers that start before common setup has run the scan; after the first
        // successful scan this returns at once.
        detectConflictsOnce();

        // Mappings are only ever added here, never removed, so a gamerule turned off between
        // server starts leaves the earlier override in place until reset().
        for (ResourceLocation conflictLocation : DETECTED_CONFLICTS) {
            if (shouldOverrideSkill(conflictLocation, server)) {
                applyOverride(conflictLocation);
            }
        }
    }

    /**
     * Check if a skill should be overridden based on its gamerule
     */
    private static boolean shouldOverrideSkill(ResourceLocation skillLocation, MinecraftServer server) {
        // The per-skill gamerule decides; a detected conflict with its rule disabled stays in
        // DETECTED_CONFLICTS but gets no mapping.
        return SkillOverrideGameruleManager.shouldOverrideSkill(skillLocation, server);
    }

    /**
     * Apply override for a specific skill
     */
    private static void applyOverride(ResourceLocation originalLocation) {
        try {
            Registrar<ManasSkill> skillRegistry = SkillAPI.getSkillRegistry();

            if (skillRegistry == null) {
                Troverhaul.LOGGER.warn("Skill registry is null, cannot apply override");
                return;
            }

            // Get the original skill
            ManasSkill originalSkill = skillRegistry.get(originalLocation);
            // A skill seen during detection may be missing here if the registry changed; it is
            // skipped with a warning.
            if (originalSkill == null) {
                Troverhaul.LOGGER.warn("Could not find original skill: {}", originalLocation);
                return;
            }

            // Get the path part of the original location
            String replacementPath = originalLocation.getPath();
            // The replacement shares the original's path, e.g. othermod:tempter maps to
            // troverhaul:tempter.
            if (replacementPath == null || replacementPath.isEmpty()) {
                Troverhaul.LOGGER.warn("Original skill path is empty for {}", originalLocation);
                return;
            }

            // Create replacement skill location (same path, different namespace)
            ResourceLocation replacementLocation =
                ResourceLocation.fromNamespaceAndPath("troverhaul", replacementPath);

            // Get the replacement skill
            ManasSkill replacementSkill = skillRegistry.get(replacementLocation);
            // All three collections are written only after both skills are found, so they stay
            // consistent with each other.
            if (replacementSkill == null) {
                Troverhaul.LOGGER.warn("Could not find replacement skill: {}", replacementLocation);
                return;
            }

            // Register the override mapping
            OVERRIDE_MAPPINGS.put(originalLocation, replacementSkill);
            ORIGINAL_TO_REPLACEMENT.put(originalLocation, replacementLocation);
            OVERRIDDEN_SKILLS.add(originalLocation);

            Troverhaul.LOGGER.info("Applied skill override: {} -> {}", originalLocation, replacementLocation);
        } catch (Exception e) {
            // Any failure is logged and that one skill is skipped, so the loop in applyOverrides
            // goes on to the next conflict.
            Troverhaul.LOGGER.error("Failed to apply skill override for {}: {}", originalLocation, e.getMessage());
        }
    }

    /**
     * Get the replacement skill for a given original skill ResourceLocation
     * @param skillLocation The original skill ResourceLocation
     * @return Optional containing the replacement skill, or empty if no override exists
     */
    public static Optional<ManasSkill> getReplacementSkill(ResourceLocation skillLocation) {
        return Optional.ofNullable(OVERRIDE_MAPPINGS.get(skillLocation));
    }

    /**
     * Check if a skill ResourceLocation has been overridden
     */
    public static boolean isOverridden(ResourceLocation skillLocation) {
        return OVERRIDDEN_SKILLS.contains(skillLocation);
    }

    /**
     * Get all detected conflicting skill ResourceLocations
     */
    public static Set<ResourceLocation> getDetectedConflicts() {
        // Copies are returned so callers cannot modify the internal concurrent collections.
        return new HashSet<>(DETECTED_CONFLICTS);
    }

    /**
     * Get all overridden skill ResourceLocations
     */
    public static Set<ResourceLocation> getOverriddenSkills() {
        return new HashSet<>(OVERRIDDEN_SKILLS);
    }

    /**
     * Get mappings from original skill ResourceLocations to replacement skill ResourceLocations
     */
    public static Map<ResourceLocation, ResourceLocation> getOverrideMappings() {
        // SkillRedirectionHandler rebuilds its map from this copy.
        return new HashMap<>(ORIGINAL_TO_REPLACEMENT);
    }

    /**
     * Log a summary of detected conflicts
     */
    private static void logConflictSummary() {
        Troverhaul.LOGGER.info("Skill Override Summary:");
        Troverhaul.LOGGER.info("  - Detected conflicts: {}", DETECTED_CONFLICTS.size());
    }

    /**
     * Clear all override mappings and detected conflicts
     */
    public static void reset() {
        // Redirections are not cleared here; call SkillRedirectionHandler.clearRedirections or
        // rebuildRedirections afterwards so its map matches.
        OVERRIDE_MAPPINGS.clear();
        ORIGINAL_TO_REPLACEMENT.clear();
        DETECTED_CONFLICTS.clear();
        OVERRIDDEN_SKILLS.clear();
        conflictsDetected = false;
    }
}
