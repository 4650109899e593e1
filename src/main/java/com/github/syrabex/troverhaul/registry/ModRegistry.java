/*
 * Single entry point that attaches the mod's block, effect, item, skill, race, menu and entity
 * registers to the mod bus, then the custom stat register.
 */
package com.github.syrabex.troverhaul.registry;

import net.neoforged.bus.api.IEventBus;

public class ModRegistry {

    public static void register(IEventBus modEventBus) {
        ModBlocks.register(modEventBus);
        ModEffects.register(modEventBus);
        ModItems.register(modEventBus);
        SkillRegistry.register(modEventBus);
        RaceRegistry.register(modEventBus);
        ModMenuTypes.register(modEventBus);
        EntityRegistry.register(modEventBus);
        // Uses an Architectury register, which takes no bus argument.
        TroverhaulStats.register();
    }
}
