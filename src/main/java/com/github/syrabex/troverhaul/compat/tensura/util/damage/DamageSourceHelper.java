/*
 * Forwards a spiritual hurt to TensuraDamageHelper.directSpiritualHurt with target, attacker,
 * source and amount passed through unchanged and in the same order; the class holds no state and
 * cannot be instantiated.
 */
package com.github.syrabex.troverhaul.compat.tensura.util.damage;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Compatibility helper for TensuraDamageHelper
 */
public final class DamageSourceHelper {

    private DamageSourceHelper() {
        // Utility class
    }

    /**
     * Calls TensuraDamageHelper.directSpiritualHurt with explicit types.
     */
    public static void directSpiritualHurt(LivingEntity target, LivingEntity attacker, DamageSource source, float amount) {
        TensuraDamageHelper.directSpiritualHurt(target, attacker, source, amount);
    }
}
