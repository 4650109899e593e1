package com.github.syrabex.troverhaul.compatibility;

import com.github.syrabex.troverhaul.Troverhaul;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Handles skill redirection from conflicting skills of other mods to their Troverhaul replacements.
 *
 * Note: Don't reference conflicting mod classes directly - use ResourceLocations only.
 */
@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD)
public class SkillRedirectionHandler {

    /**
     * Plain HashMap: it is cleared and refilled by rebuildRedirections, so reads on other threads
     * during a rebuild are not protected.
     */
    private static final Map<ResourceLocation, ResourceLocation> REDIRECTION_MAP = new HashMap<>();
    private static boolean initialized = false;

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // At common setup no server has started, so the override mappings are normally empty
            // and this builds an empty map.
            if (initialized) {
                return;
            }

            rebuildRedirections();
        });
    }

    /**
     * Get a skill, potentially redirected to its replacement
     *
     * @param skillLocation The original skill ResourceLocation
     * @return The potentially redirected skill
     */
    public static Optional<ManasSkill> getSkill(ResourceLocation skillLocation) {
        // Check if this skill should be redirected
        ResourceLocation redirectedLocation = REDIRECTION_MAP.get(skillLocation);

        if (redirectedLocation != null) {
            // The location is looked up again on each call rather than cached, so a replacement
            // removed from the registry falls back to the original.
            ManasSkill replacementSkill = SkillAPI.getSkillRegistry().get(redirectedLocation);
            if (replacementSkill != null) {
                return Optional.of(replacementSkill);
            } else {
                Troverhaul.LOGGER.warn("Replacement skill not found: {}", redirectedLocation);
            }
        }

        // No redirection, return original
        ManasSkill originalSkill = SkillAPI.getSkillRegistry().get(skillLocation);
        // Empty when neither a replacement nor the original skill is registered.
        return Optional.ofNullable(originalSkill);
    }

    /**
     * Check if a skill is redirected to a replacement
     */
    public static boolean isRedirected(ResourceLocation skillLocation) {
        return REDIRECTION_MAP.containsKey(skillLocation);
    }

    /**
     * Get the redirected location for a skill
     */
    public static Optional<ResourceLocation> getRedirectedLocation(ResourceLocation skillLocation) {
        return Optional.ofNullable(REDIRECTION_MAP.get(skillLocation));
    }

    /**
     * Get all current redirections
     */
    public static Map<ResourceLocation, ResourceLocation> getRedirectionMap() {
        return new HashMap<>(REDIRECTION_MAP);
    }

    /**
     * Clear all redirections
     */
    public static void clearRedirections() {
        REDIRECTION_MAP.clear();
        initialized = false;
    }

    /**
     * Rebuild redirections from the override mappings of SkillOverrideManager.
     */
    public static void rebuildRedirections() {
        // Cleared first so mappings dropped by SkillOverrideManager.reset do not survive a
        // rebuild.
        REDIRECTION_MAP.clear();

        Map<ResourceLocation, ResourceLocation> overrideMappings = SkillOverrideManager.getOverrideMappings();
        for (var entry : overrideMappings.entrySet()) {
            ResourceLocation original = entry.getKey();
            ResourceLocation replacement = entry.getValue();
            REDIRECTION_MAP.put(original, replacement);
            Troverhaul.LOGGER.info("Registered skill redirection: {} -> {}", original, replacement);
        }
        initialized = true;
    }
}
