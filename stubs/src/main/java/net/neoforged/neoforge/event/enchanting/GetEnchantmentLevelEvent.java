// Stand-in for NeoForge's GetEnchantmentLevelEvent: posted when an item's enchantment levels are read; listeners may raise them.
package net.neoforged.neoforge.event.enchanting;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class GetEnchantmentLevelEvent extends Event {
    private final ItemStack stack;
    private final ItemEnchantments.Mutable enchantments;
    @Nullable
    private final Holder<Enchantment> targetEnchant;
    private final HolderLookup.RegistryLookup<Enchantment> lookup;

    public GetEnchantmentLevelEvent(ItemStack stack, ItemEnchantments.Mutable enchantments, @Nullable Holder<Enchantment> targetEnchant,
                                    HolderLookup.RegistryLookup<Enchantment> lookup) {
        this.stack = stack;
        this.enchantments = enchantments;
        this.targetEnchant = targetEnchant;
        this.lookup = lookup;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** The levels being read; changes made here are what the reader gets. */
    public ItemEnchantments.Mutable getEnchantments() {
        return enchantments;
    }

    /** The one enchantment asked about, or null when all are read. */
    @Nullable
    public Holder<Enchantment> getTargetEnchant() {
        return targetEnchant;
    }

    /** Whether the given enchantment's level is being read (always, when all are read). */
    public boolean isTargetting(Holder<Enchantment> enchantment) {
        return targetEnchant == null || targetEnchant.equals(enchantment)
                || (targetEnchant.unwrapKey().isPresent() && targetEnchant.unwrapKey().equals(enchantment.unwrapKey()));
    }

    public Optional<Holder.Reference<Enchantment>> getHolder(ResourceKey<Enchantment> key) {
        return lookup.get(key);
    }
}
