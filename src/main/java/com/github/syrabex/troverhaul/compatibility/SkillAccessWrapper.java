/*
 * Looks up ManasSkill entries by id, by default through SkillRedirectionHandler, so a redirected
 * id yields its replacement skill. The String overloads build a ResourceLocation and pass it to
 * the ResourceLocation overload. getSkillDirect and skillExists read the raw SkillAPI registry and
 * ignore redirection. getAllSkills uses both: it walks the registry and swaps each redirected
 * entry for its target.
 */
package com.github.syrabex.troverhaul.compatibility;

import com.github.syrabex.troverhaul.Troverhaul;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Wrapper for SkillAPI that handles redirected skills transparently.
 */
public class SkillAccessWrapper {

    public static Optional<ManasSkill> getSkill(ResourceLocation rl) {
        if (rl == null) return Optional.empty();
        return SkillRedirectionHandler.getSkill(rl);
    }

    public static Optional<ManasSkill> getSkill(String location) {
        if (location == null || location.isEmpty()) return Optional.empty();
        try {
            // tryParse yields null for a malformed id, and getSkill(ResourceLocation) turns null
            // into an empty Optional.
            ResourceLocation rl = ResourceLocation.tryParse(location);
            return getSkill(rl);
        } catch (Exception e) {
            Troverhaul.LOGGER.warn("Invalid skill location string: {}", location);
            return Optional.empty();
        }
    }

    public static Optional<ManasSkill> getSkill(String modId, String skillName) {
        if (modId == null || skillName == null) return Optional.empty();
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(modId, skillName);
        return getSkill(rl);
    }

    public static boolean isRedirected(ResourceLocation rl) {
        return SkillRedirectionHandler.isRedirected(rl);
    }

    public static Optional<ResourceLocation> getRedirectedLocation(ResourceLocation rl) {
        return SkillRedirectionHandler.getRedirectedLocation(rl);
    }

    /**
     * Reads the registry entry itself, so a redirected id still returns its original skill here.
     */
    public static Optional<ManasSkill> getSkillDirect(ResourceLocation rl) {
        if (rl == null) return Optional.empty();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(rl);
        return Optional.ofNullable(skill);
    }

    public static boolean skillExists(ResourceLocation rl) {
        return getSkillDirect(rl).isPresent();
    }

    public static List<ManasSkill> getAllSkills() {
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
        if (registry == null) return List.of();

        // distinct() removes duplicates after redirection: if two ids redirect to the same skill,
        // or one redirects onto another listed skill, that skill appears only once.
        return registry.entrySet().stream()
                .map(Map.Entry::getValue)
                .map(skill -> {
                    ResourceLocation rl = registry.getKey(skill)
                            .map(ResourceKey::location)
                            .orElse(null);

                    if (rl != null && SkillRedirectionHandler.isRedirected(rl)) {
                        // If the redirect target cannot be resolved, the registry's own skill is
                        // kept.
                        return SkillRedirectionHandler.getSkill(rl).orElse(skill);
                    }
                    return skill;
                })
                .distinct()
                .toList();
    }

}
