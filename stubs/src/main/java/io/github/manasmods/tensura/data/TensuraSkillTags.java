// Stand-in for Tensura's TensuraSkillTags: the host's skill tag keys (members filled from skill tag data).
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraSkillTags {
    public static final TagKey<ManasSkill> COMMON_SKILLS = tag("common_skills");
    public static final TagKey<ManasSkill> EXTRA_SKILLS = tag("extra_skills");
    public static final TagKey<ManasSkill> INTRINSIC_SKILLS = tag("intrinsic_skills");
    public static final TagKey<ManasSkill> RESISTANCE_SKILLS = tag("resistance_skills");
    public static final TagKey<ManasSkill> UNIQUE_SKILLS = tag("unique_skills");
    public static final TagKey<ManasSkill> ULTIMATE_SKILLS = tag("ultimate_skills");
    public static final TagKey<ManasSkill> MAGIC = tag("magic");
    public static final TagKey<ManasSkill> COPIABLE_MAGIC = tag("copiable_magic");
    public static final TagKey<ManasSkill> BATTLEWILL = tag("battlewill");
    public static final TagKey<ManasSkill> NO_PLUNDERING = tag("no_plundering");

    private TensuraSkillTags() {
    }

    private static TagKey<ManasSkill> tag(String name) {
        return TagKey.create(SkillRegistry.KEY, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
