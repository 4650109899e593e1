// Stand-in for Tensura's GreatSageSkill: the host's Great Sage unique skill class.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GreatSageSkill extends Skill {
    public GreatSageSkill() {
        super(SkillType.UNIQUE);
    }
}
