// Stand-in for Minecraft's BlockPos: an integer block position, packable into a long.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block position containing the given point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public long asLong() {
        return asLong(this.getX(), this.getY(), this.getZ());
    }

    public static long asLong(int x, int y, int z) {
        long lx = (long) x & ((1L << XZ_BITS) - 1);
        long lz = (long) z & ((1L << XZ_BITS) - 1);
        long ly = (long) y & ((1L << Y_BITS) - 1);
        return (lx << (XZ_BITS + Y_BITS)) | (lz << Y_BITS) | ly;
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    public BlockPos above() {
        return new BlockPos(getX(), getY() + 1, getZ());
    }

    /** The block position containing the point. */
    public static BlockPos containing(net.minecraft.world.phys.Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos below(int distance) {
        return offset(0, -distance, 0);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    /** This position (block positions here are never mutable). */
    public BlockPos immutable() {
        return this;
    }

    /** The point at the centre of the block's bottom face. */
    public net.minecraft.world.phys.Vec3 getBottomCenter() {
        return new net.minecraft.world.phys.Vec3(getX() + 0.5, getY(), getZ() + 0.5);
    }

    public net.minecraft.world.phys.Vec3 getCenter() {
        return new net.minecraft.world.phys.Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    /** Every position in the box between the two corners (inclusive), x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        int minX = Math.min(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxX = Math.max(first.getX(), second.getX());
        int maxY = Math.max(first.getY(), second.getY());
        int maxZ = Math.max(first.getZ(), second.getZ());
        return () -> new java.util.Iterator<>() {
            private int x = minX;
            private int y = minY;
            private int z = minZ;

            @Override
            public boolean hasNext() {
                return z <= maxZ;
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                // Each step yields a fresh position, unlike real Minecraft, which reuses one
                // mutable position for the whole walk, so that callers there must copy it to keep
                // it.
                BlockPos pos = new BlockPos(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++y > maxY) {
                        y = minY;
                        z++;
                    }
                }
                return pos;
            }
        };
    }
}
