// Stand-in for Tensura's item registry: the host's items a player can hold and use (the reset scroll).
package io.github.manasmods.tensura.registry.item;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraItems {
    public static final Item RESET_SCROLL = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tensura", "reset_scroll"), new ResetScrollItem(new Item.Properties()));

    private TensuraItems() {
    }
}
