// Stand-in for Minecraft's Enchantment: a data-driven enchantment entry (registered under Registries.ENCHANTMENT).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Enchantment {

    /** The enchantment's name with its level (no level shown for level 1), e.g. "Sharpness III". */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.unwrapKey()
                .map(key -> Component.translatable("enchantment." + key.location().getNamespace() + "." + key.location().getPath()))
                .orElseGet(() -> Component.literal("?"));
        // Unlike the game, level 1 is never shown here.
        if (level != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
