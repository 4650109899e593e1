// Stand-in for Minecraft's EntityDimensions: an entity's width, height and eye height.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft, no attachment points are kept.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    /** Eye height defaults to 85% of the height. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }
}
