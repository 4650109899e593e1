// Stand-in for Tensura's Magic: a TensuraSkill of one magic type.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

public class Magic extends TensuraSkill {
    private final MagicType type;

    public Magic(MagicType type) {
        this.type = type;
    }

    public MagicType getType() {
        return type;
    }

    /** Ticks of chanting before the magic can be cast. */
    public int getDefaultCastTime() {
        return 0;
    }

    /** Chant ticks once the magic is mastered. */
    public int getMasteryCastTime() {
        return getDefaultCastTime();
    }

    /** The chant the caster needs now: the mastery chant once mastered, the default one before. */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
        return instance.isMastered(caster) ? getMasteryCastTime() : getDefaultCastTime();
    }

    /** Charges the cast's aura and magicule cost; true (nothing charged) when the caster cannot pay. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double apCost, double mpCost) {
        return io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(entity, apCost, mpCost);
    }

    /** Magic is chanted by holding its key, so a hold always goes on until released. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    public enum MagicType {
        ASPECTUAL,
        MISC,
        SPIRITUAL,
        SUMMONING
    }
}
