// Stand-in for Minecraft's Pose: the body pose an entity is in.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses, such as CROUCHING and SLEEPING.
 */
public enum Pose {
    STANDING,
    SWIMMING
}
