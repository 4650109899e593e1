// Stand-in for the host's TensuraDamageHelper: how the host classifies damage sources and deals spiritual hits.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {
    }

    /**
     * A melee hit: a player or mob attack whose direct entity is the attacker itself, or a source the
     * host converted to physical damage. Magic and spiritual sources are not physical.
     */
    public static boolean isPhysicalAttack(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.tensura$isPhysicalConverted()) {
            return true;
        }
        if (source.tensura$getMagicType() != null || source.tensura$isSpiritual()) {
            return false;
        }
        boolean attackType = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
        return attackType && source.getEntity() != null && source.getDirectEntity() == source.getEntity();
    }

    /** Damage carrying a magic type, as the host's magic builds its sources. */
    public static boolean isTensuraMagic(DamageSource source) {
        return source != null && source.tensura$getMagicType() != null;
    }

    /** Damage of the wind element or of the host's wind damage type. */
    public static boolean isWindDamage(DamageSource source) {
        return source != null && (source.tensura$getElement() == Element.WIND || source.is(TensuraDamageTypes.WIND_ELEMENTAL));
    }

    /** The attacker is recorded as the last one to hurt the target. */
    public static void markHurt(LivingEntity target, Entity attacker) {
        if (target != null && attacker instanceof LivingEntity living && living != target) {
            target.setLastHurtByMob(living);
        }
    }

    public static boolean directSpiritualHurt(LivingEntity target, Entity attacker, DamageSource source, float amount) {
        return directSpiritualHurt(target, attacker, source, amount, 0.0F);
    }

    /**
     * A spiritual hit: the source is marked spiritual and dodge-bypassing, the target takes amount as
     * damage, and, when the hit lands, spiritualDamage more is taken from its spiritual health.
     * Returns whether the hit landed.
     */
    public static boolean directSpiritualHurt(LivingEntity target, Entity attacker, DamageSource source, float amount, float spiritualDamage) {
        if (target == null || source == null || !target.isAlive()) {
            return false;
        }
        source.tensura$setSpiritual();
        source.tensura$setDodgeBypass();
        boolean hurt = target.hurt(source, amount);
        if (hurt) {
            markHurt(target, attacker);
            if (spiritualDamage > 0.0F) {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - spiritualDamage));
                existence.markDirty();
            }
        }
        return hurt;
    }
}
