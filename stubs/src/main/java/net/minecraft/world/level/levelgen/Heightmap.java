// Stand-in for Minecraft's Heightmap: the kinds of column height a level reports.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {
    }

    /** With no leaves or fluids in the stand-in host, every kind counts the topmost non-air block. */
    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
