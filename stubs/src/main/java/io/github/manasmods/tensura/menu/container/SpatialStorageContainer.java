// Stand-in for Tensura's SpatialStorageContainer: a simple item container with its own stack limit.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.world.SimpleContainer;

public class SpatialStorageContainer extends SimpleContainer {
    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) {
        super(size);
        this.maxStackSize = maxStackSize;
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }
}
