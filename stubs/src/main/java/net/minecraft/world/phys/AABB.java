// Stand-in for Minecraft's AABB: an axis-aligned box with the queries the mod uses.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The one-block box of the position. */
    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB move(double x, double y, double z) {
        return new AABB(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    /** Stretches the box in the direction of the vector (one side only). */
    public AABB expandTowards(double x, double y, double z) {
        return new AABB(
                x < 0.0D ? this.minX + x : this.minX, y < 0.0D ? this.minY + y : this.minY, z < 0.0D ? this.minZ + z : this.minZ,
                x > 0.0D ? this.maxX + x : this.maxX, y > 0.0D ? this.maxY + y : this.maxY, z > 0.0D ? this.maxZ + z : this.maxZ);
    }

    public AABB expandTowards(Vec3 vector) {
        return expandTowards(vector.x, vector.y, vector.z);
    }

    public boolean intersects(AABB other) {
        return this.minX < other.maxX && this.maxX > other.minX
                && this.minY < other.maxY && this.maxY > other.minY
                && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    /** Where the segment from-to first enters the box, if it does (slab method). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] range = {0.0D, 1.0D};
        if (!clipAxis(from.x, to.x - from.x, this.minX, this.maxX, range)
                || !clipAxis(from.y, to.y - from.y, this.minY, this.maxY, range)
                || !clipAxis(from.z, to.z - from.z, this.minZ, this.maxZ, range)) {
            return Optional.empty();
        }
        // A segment that starts inside the box gives its start point here, because t stays at 0.
        // Minecraft's clip only counts faces that the segment crosses on the way in, so for the
        // same segment it gives an empty result.
        double t = range[0];
        return Optional.of(new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t));
    }

    private static boolean clipAxis(double start, double delta, double min, double max, double[] range) {
        if (Math.abs(delta) < 1.0E-9D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        range[0] = Math.max(range[0], Math.min(t1, t2));
        range[1] = Math.min(range[1], Math.max(t1, t2));
        return range[0] <= range[1];
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
