// Stand-in for Minecraft's ItemEnchantments: the enchantments (with levels) on an item stack.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public Set<Holder<Enchantment>> keySet() {
        return this.levels.keySet();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return this.levels.getOrDefault(enchantment, 0);
    }

    public boolean isEmpty() {
        return this.levels.isEmpty();
    }

    public int size() {
        return this.levels.size();
    }

    /** Builds a changed copy, as the game's Mutable does. */
    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                this.levels.remove(enchantment);
            } else {
                // Levels above 255 are kept as given, where the game's Mutable caps them at 255.
                this.levels.put(enchantment, level);
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return this.levels.getOrDefault(enchantment, 0);
        }

        public void removeIf(java.util.function.Predicate<Holder<Enchantment>> predicate) {
            this.levels.keySet().removeIf(predicate);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(this.levels);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments enchantments && enchantments.levels.equals(this.levels);
    }

    @Override
    public int hashCode() {
        return this.levels.hashCode();
    }
}
