// Stand-in for Tensura's LustSkill: the unique skill whose config Death Blessing reads.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.TensuraConfigs;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public class LustSkill extends Skill {
    public static final UniqueSkillConfig.Lust CONFIG = TensuraConfigs.UNIQUE_SKILL.Lust;

    public LustSkill() {
        super(SkillType.UNIQUE);
    }
}
