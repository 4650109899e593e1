/*
 * Immutable description of a holy spell's tier, minimum faith rank, costs, base chant ticks and
 * required computation.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import net.minecraft.resources.ResourceLocation;

public record HolyCastSpec(ResourceLocation spellId, String tier, HolyFaithRank minimumRank,
                           double magiculeCost, double graceCost, int baseChantTicks, double requiredComputation) {
}
