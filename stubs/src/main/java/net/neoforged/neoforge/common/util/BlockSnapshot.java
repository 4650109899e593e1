// Stand-in for NeoForge's BlockSnapshot: a block position of a level and the block state it held when taken.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike NeoForge's, keeps no flags or block entity data.
 */
public final class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, BlockPos pos, BlockState state) {
        this.dimension = dimension;
        this.pos = pos.immutable();
        this.state = state;
    }

    /** Takes the level's block at the position as it is now. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, pos, level.getBlockState(pos));
    }

    public BlockPos getPos() {
        return pos;
    }
}
