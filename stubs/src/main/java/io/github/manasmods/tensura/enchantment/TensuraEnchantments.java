// Stand-in for Tensura's TensuraEnchantments: keys of the host's data-driven enchantments.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class TensuraEnchantments {
    public static final ResourceKey<Enchantment> VITALITY = key("vitality");
    public static final ResourceKey<Enchantment> VIGOR = key("vigor");
    public static final ResourceKey<Enchantment> TRANSCENDENCE = key("transcendence");
    public static final ResourceKey<Enchantment> GROWTH = key("growth");
    public static final ResourceKey<Enchantment> RESTORATION = key("restoration");
    public static final ResourceKey<Enchantment> HOLY_COAT = key("holy_coat");
    public static final ResourceKey<Enchantment> MAGIC_INTERFERENCE = key("magic_interference");
    public static final ResourceKey<Enchantment> DEAD_END_RAINBOW = key("dead_end_rainbow");
    public static final ResourceKey<Enchantment> ENERVATION = key("enervation");
    public static final ResourceKey<Enchantment> LETHARGY = key("lethargy");
    public static final ResourceKey<Enchantment> SEALING = key("sealing");
    public static final ResourceKey<Enchantment> STAGNATION = key("stagnation");
    public static final ResourceKey<Enchantment> RUINATION = key("ruination");

    private TensuraEnchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
