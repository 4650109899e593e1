/*
 * Small numeric helpers for skills: a wrapping mode index, mastery discounts on cost and cooldown,
 * and repeated mastery grants.
 */
package com.github.syrabex.troverhaul.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public final class TroverhaulSkillMath {
    public static final double MASTERED_COST_MULTIPLIER = 0.75D;
    public static final double MASTERED_COOLDOWN_MULTIPLIER = 0.70D;

    private TroverhaulSkillMath() {}

    /**
     * Steps through the modes and wraps at the ends: with 3 modes, forward from 2 gives 0 and
     * reverse from 0 gives 2. A count of zero or less gives 0.
     */
    public static int cycleMode(int currentMode, int modeCount, boolean reverse) {
        if (modeCount <= 0) {
            return 0;
        }
        if (reverse) {
            return currentMode <= 0 ? modeCount - 1 : currentMode - 1;
        }
        return currentMode >= modeCount - 1 ? 0 : currentMode + 1;
    }

    public static double masteredCost(ManasSkillInstance instance, LivingEntity entity, double baseCost) {
        return instance.isMastered(entity) ? baseCost * MASTERED_COST_MULTIPLIER : baseCost;
    }

    /**
     * The int cast truncates, so a mastered cooldown of 15 becomes 10.5 and then 10.
     */
    public static int masteredCooldown(ManasSkillInstance instance, LivingEntity entity, int baseCooldown) {
        return instance.isMastered(entity) ? (int) (baseCooldown * MASTERED_COOLDOWN_MULTIPLIER) : baseCooldown;
    }

    /**
     * Calls addMasteryPoint once per point; zero or negative adds nothing.
     */
    public static void addMastery(ManasSkillInstance instance, LivingEntity entity, int points) {
        for (int i = 0; i < points; i++) {
            instance.addMasteryPoint(entity);
        }
    }
}
