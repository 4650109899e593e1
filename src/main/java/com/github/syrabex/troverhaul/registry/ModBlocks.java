package com.github.syrabex.troverhaul.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds no entries yet; the register is still bound so later blocks need no extra wiring.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "troverhaul");

    private ModBlocks() {
    }

    public static void register(IEventBus eventBus) {
        // Must be called once with the mod event bus.
        BLOCKS.register(eventBus);
    }
}
