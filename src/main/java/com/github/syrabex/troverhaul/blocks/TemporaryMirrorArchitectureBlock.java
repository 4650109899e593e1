/*
 * Mirror-architecture block with a boolean "temporary" state that defaults to false. A scheduled
 * tick removes the block only when that state is true, so permanent copies ignore ticks.
 */
package com.github.syrabex.troverhaul.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class TemporaryMirrorArchitectureBlock extends Block {
    public static final BooleanProperty TEMPORARY = BooleanProperty.create("temporary");
    public static final MapCodec<TemporaryMirrorArchitectureBlock> CODEC = simpleCodec(TemporaryMirrorArchitectureBlock::new);

    public TemporaryMirrorArchitectureBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TEMPORARY, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TEMPORARY);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Removes only temporary blocks; ticks reaching a permanent block change nothing.
        if (state.getValue(TEMPORARY)) level.removeBlock(pos, false);
    }
}
