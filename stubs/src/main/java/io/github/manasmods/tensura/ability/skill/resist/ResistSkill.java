// Stand-in for Tensura's ResistSkill: a resistance skill (skill type RESISTANCE), toggled on while it protects.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    public ResistSkill() {
        super(SkillType.RESISTANCE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
}
