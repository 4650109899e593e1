// Stand-in for Tensura's SenseHeatSourceSkill: the extra skill whose heat-sense attribute modifier id others share.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.resources.ResourceLocation;

public class SenseHeatSourceSkill extends Skill {
    /** Id of the heat-sense radius modifier this skill adds. */
    public static final ResourceLocation BLOCK_SENSE = ResourceLocation.fromNamespaceAndPath("tensura", "sense_heat_source_block_sense");

    public SenseHeatSourceSkill() {
        super(SkillType.EXTRA);
    }
}
