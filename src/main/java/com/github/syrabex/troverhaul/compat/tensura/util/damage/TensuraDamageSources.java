/*
 * Builds Tensura SOUL_SCATTER damage sources in the victim's own level. One overload makes a
 * source with no attacker, and the other attaches the given attacker entity. Neither caches
 * anything, so each call asks TensuraDamageTypes for a new source.
 */
package com.github.syrabex.troverhaul.compat.tensura.util.damage;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Convenience wrapper for Tensura damage sources used by Troverhaul.
 */
public final class TensuraDamageSources {

    private TensuraDamageSources() {
    }

    public static DamageSource soulScatter(LivingEntity victim) {
        return TensuraDamageTypes.getDamageSource(victim.level(), TensuraDamageTypes.SOUL_SCATTER);
    }

    public static DamageSource soulScatter(LivingEntity victim, LivingEntity attacker) {
        return TensuraDamageTypes.getEntityDamageSource(victim.level(), TensuraDamageTypes.SOUL_SCATTER, attacker);
    }
}
