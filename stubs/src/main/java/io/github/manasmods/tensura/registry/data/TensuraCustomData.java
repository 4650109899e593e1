// Stand-in for Tensura's TensuraCustomData: the keys of the host's data-driven registries.
package io.github.manasmods.tensura.registry.data;

import io.github.manasmods.tensura.data.disolving.ItemDissolving;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TensuraCustomData {
    /** Item dissolving entries, read from data/&lt;ns&gt;/tensura/item_dissolving. */
    public static final ResourceKey<Registry<ItemDissolving>> ITEM_DISSOLVING =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "item_dissolving"));

    private TensuraCustomData() {
    }
}
