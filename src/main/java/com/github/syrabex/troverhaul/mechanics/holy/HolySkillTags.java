/*
 * Declares tag keys in the troverhaul namespace over the ManasCore skill registry.
 * HolyFaithService tests learned skills against these tags to decide patron qualification,
 * authority and computation, so tag data outside the code decides which skills carry each tag.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class HolySkillTags {
    public static final TagKey<ManasSkill> SPIRITRON_AUTHORITY = create("spiritron_authority");
    public static final TagKey<ManasSkill> COMPUTATIONAL_ABILITY = create("computational_ability");
    public static final TagKey<ManasSkill> HOLY_MAGIC = create("holy_magic");
    public static final TagKey<ManasSkill> HOLY_MIRACLE = create("holy_miracle");

    private HolySkillTags() {}

    private static TagKey<ManasSkill> create(String path) {
        return TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("troverhaul", path));
    }
}
