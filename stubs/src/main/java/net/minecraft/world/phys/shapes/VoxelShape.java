// Stand-in for Minecraft's VoxelShape: a block's shape as boxes relative to the block's corner.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    /** The shape's boxes moved by the offset (to world coordinates). */
    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(this.boxes.stream().map(box -> box.move(x, y, z)).toList());
    }
}
