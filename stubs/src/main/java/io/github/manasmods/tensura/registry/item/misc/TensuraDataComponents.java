// Stand-in for Tensura's TensuraDataComponents: the host's item stack component types this mod reads (stored EP).
package io.github.manasmods.tensura.registry.item.misc;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;

public final class TensuraDataComponents {
    private static final DataComponentType<Double> EP_TYPE = DataComponentType.of("tensura:ep");
    private static final DataComponentType<Double> EP_DURABILITY_TYPE = DataComponentType.of("tensura:ep_durability");

    /** EP stored in an item. */
    public static final Supplier<DataComponentType<Double>> EP = () -> EP_TYPE;
    /** EP that keeps an item from wearing out. */
    public static final Supplier<DataComponentType<Double>> EP_DURABILITY = () -> EP_DURABILITY_TYPE;

    private TensuraDataComponents() {
    }
}
