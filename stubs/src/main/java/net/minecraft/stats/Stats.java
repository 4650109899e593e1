// Stand-in for Minecraft's Stats: the stat types and vanilla custom stat ids this mod reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    /** Custom statistics, keyed by their registered id. */
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");

    public static final ResourceLocation TRADED_WITH_VILLAGER = ResourceLocation.withDefaultNamespace("traded_with_villager");

    private Stats() {
    }
}
