// Stand-in for Tensura's TensuraEnchantmentHelper: looks up enchantments in a level's registry and reads their levels.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

public final class TensuraEnchantmentHelper {
    private TensuraEnchantmentHelper() {
    }

    /** The level's registered holder of the enchantment. */
    public static Holder<Enchantment> getEnchantment(Level level, ResourceKey<Enchantment> key) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
    }

    /**
     * The enchantment's level on the stack, read as the game reads it: GetEnchantmentLevelEvent may
     * change the levels read; 0 when absent, or when the level's registry has no such enchantment.
     */
    public static int getEnchantmentLevel(Level level, ResourceKey<Enchantment> key, ItemStack stack) {
        HolderLookup.RegistryLookup<Enchantment> lookup = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> target = lookup.get(key).orElse(null);
        if (target == null) {
            return 0;
        }
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            holder.unwrapKey().flatMap(lookup::get).ifPresent(registered -> levels.set(registered, enchantments.getLevel(holder)));
        }
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(stack, levels, target, lookup));
        return levels.getLevel(target);
    }

    /** The highest level of the enchantment over the entity's equipped items. */
    public static int getEnchantmentLevel(Level level, ResourceKey<Enchantment> key, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            best = Math.max(best, getEnchantmentLevel(level, key, entity.getItemBySlot(slot)));
        }
        return best;
    }
}
