package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.blocks.TemporaryMirrorArchitectureBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the mirror architecture block that Mirror blueprints record and place.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "troverhaul");

    /**
     * Placed by MirrorBlueprints; its TEMPORARY state marks blocks that a scheduled tick removes.
     */
    public static final DeferredHolder<Block, TemporaryMirrorArchitectureBlock> MIRROR_ARCHITECTURE =
            BLOCKS.register("mirror_architecture", () -> new TemporaryMirrorArchitectureBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));

    private ModBlocks() {
    }

    public static void register(IEventBus eventBus) {
        // Must be called once with the mod event bus.
        BLOCKS.register(eventBus);
    }
}
