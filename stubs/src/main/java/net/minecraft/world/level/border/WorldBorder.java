// Stand-in for Minecraft's WorldBorder: a square border around a centre, and whether positions lie inside it.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * This stub's border is fixed at centre 0,0 and default size; Minecraft's can be moved and
 * resized.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59_999_968.0D;

    public double getMinX() {
        return this.centerX - this.size / 2.0D;
    }

    public double getMaxX() {
        return this.centerX + this.size / 2.0D;
    }

    public double getMinZ() {
        return this.centerZ - this.size / 2.0D;
    }

    public double getMaxZ() {
        return this.centerZ + this.size / 2.0D;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5D, pos.getZ() + 0.5D);
    }
}
