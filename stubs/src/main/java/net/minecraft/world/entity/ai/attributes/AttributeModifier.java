// Stand-in for Minecraft's AttributeModifier: an id-named amount applied to an attribute by one of three operations.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Multiplies the base (after additions) by 1 + the sum of these amounts. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the result by 1 + amount, each modifier in turn. */
        ADD_MULTIPLIED_TOTAL
    }
}
