// Stand-in for Tensura's WeatherManipulationSkill: the extra skill whose config weather domination reads.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.TensuraConfigs;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class WeatherManipulationSkill extends Skill {
    public static final ExtraSkillConfig.WeatherManipulation CONFIG = TensuraConfigs.EXTRA_SKILL.WeatherManipulation;

    public WeatherManipulationSkill() {
        super(SkillType.EXTRA);
    }
}
