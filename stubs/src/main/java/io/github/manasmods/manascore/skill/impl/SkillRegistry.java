// Stand-in for ManasCore's skill registry: the shared skill registrar and the skill tags read from data.
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.RegistrarManager;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class SkillRegistry {
    public static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    public static final Registrar<ManasSkill> SKILLS = RegistrarManager.get(KEY);

    /** Skill tag id to the skill ids listed in it (filled from data/&lt;ns&gt;/tags/manascore/skills). */
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    private SkillRegistry() {
    }

    /** Adds skill ids to a tag, as a tag file's "values" list does. */
    public static void bindTag(ResourceLocation tag, Collection<ResourceLocation> skills) {
        TAGS.computeIfAbsent(tag, k -> Collections.synchronizedSet(new LinkedHashSet<>())).addAll(skills);
    }

    public static boolean isInTag(TagKey<ManasSkill> tag, ResourceLocation skillId) {
        Set<ResourceLocation> members = TAGS.get(tag.location());
        return members != null && members.contains(skillId);
    }
}
