// Stand-in for Minecraft's ServerLevelAccessor: a server-side view that can name its level.
package net.minecraft.world.level;

/**
 * Empty here, unlike Minecraft's, which declares getLevel().
 */
public interface ServerLevelAccessor {
}
