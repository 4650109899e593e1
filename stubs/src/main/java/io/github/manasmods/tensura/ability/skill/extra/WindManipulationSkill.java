// Stand-in for Tensura's WindManipulationSkill: the extra skill whose config the wind abilities read.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.TensuraConfigs;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class WindManipulationSkill extends Skill {
    public static final ExtraSkillConfig.WindManipulation CONFIG = TensuraConfigs.EXTRA_SKILL.WindManipulation;

    public WindManipulationSkill() {
        super(SkillType.EXTRA);
    }
}
