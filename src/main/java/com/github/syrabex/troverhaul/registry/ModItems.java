/*
 * Registers the subordinate_soul item through a private deferred register, so other code reaches
 * it only through SUBORDINATE_SOUL, after register has been called with the mod bus.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.item.SubordinateSoulItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "troverhaul");

    /**
     * Stacks hold at most one, and fireResistant keeps the dropped item from burning in fire or
     * lava.
     */
    public static final DeferredHolder<Item, SubordinateSoulItem> SUBORDINATE_SOUL = ITEMS.register(
            "subordinate_soul",
            () -> new SubordinateSoulItem(new Item.Properties().stacksTo(1).fireResistant()));

    private ModItems() {
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
