// Stand-in for Tensura's Skill: a TensuraSkill of one skill type that can sit in the owner's ability slots.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.world.entity.LivingEntity;

public class Skill extends TensuraSkill {
    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    /** Whether this skill sits in one of the entity's ability slots. */
    public boolean isInSlot(LivingEntity entity) {
        IAbility ability = entity == null ? null : TensuraStorages.getAbilityFrom(entity);
        if (ability == null) return false;
        for (AbilitySlot slot : ability.getAbilitySlots()) {
            if (slot != null && slot.getSkill() == this) return true;
        }
        return false;
    }

    /** Whether the given instance's skill (this one) sits in one of the entity's ability slots. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        if (instance != null && instance.getSkill() != this) return false;
        return isInSlot(entity);
    }

    public enum SkillType {
        COMMON,
        EXTRA,
        INTRINSIC,
        RESISTANCE,
        UNIQUE,
        ULTIMATE
    }
}
