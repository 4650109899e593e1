// Stand-in for Tensura's AnalystSkill: the host's Analyst unique skill class.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class AnalystSkill extends Skill {
    public AnalystSkill() {
        super(SkillType.UNIQUE);
    }
}
