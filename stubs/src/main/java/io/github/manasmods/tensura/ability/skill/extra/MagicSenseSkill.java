// Stand-in for Tensura's MagicSenseSkill: the host's Magic Sense extra skill class.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class MagicSenseSkill extends Skill {
    public MagicSenseSkill() {
        super(SkillType.EXTRA);
    }
}
