// Replacement for the Imitation Core API's ImitatorSkillCost: what one use of a mode costs and needs.
package com.github.syrabex.imitationcoreapi.api.imitator;

/**
 * @param resourceCost     magicules spent per use
 * @param cooldownTicks    cooldown after a use, in game ticks
 * @param requiredMastery  skill mastery needed to use the mode
 */
public record ImitatorSkillCost(long resourceCost, int cooldownTicks, int requiredMastery) {
    public static final ImitatorSkillCost FREE = new ImitatorSkillCost(0L, 0, 0);
}
