// Stand-in for Minecraft's BlockState: one state of a block (its property values), as a level stores it.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return this.owner;
    }

    public boolean is(Block block) {
        return this.owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return this.owner.builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Block> block) {
        return block.isBound() && block.value() == this.owner;
    }

    public boolean isAir() {
        return this.owner.properties().isAir();
    }

    /** A full solid face one can stand on: every block that is not air and occludes. */
    public boolean isFaceSturdy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        return !isAir() && canOcclude();
    }

    public boolean canOcclude() {
        return this.owner.properties().canOcclude();
    }

    /** Air has no collision; every other block collides as a full cube. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return isAir() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }

    /** Whether the face is a full solid face (every non-air block is a full cube here). */
    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return !getCollisionShape(level, pos).isEmpty();
    }

    @javax.annotation.Nullable
    public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.Level level, BlockPos pos) {
        return this.owner.getMenuProvider(this, level, pos);
    }

    /** Runs the block's scheduled tick for this state (the level calls this when the tick comes due). */
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        this.owner.tick(this, level, pos, random);
    }
}
