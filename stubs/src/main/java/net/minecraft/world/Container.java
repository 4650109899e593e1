// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Most items one slot holds. */
    default int getMaxStackSize() {
        return 99;
    }

    /** Tells the container its contents changed. */
    void setChanged();

    void clearContent();

    /** Whether the player may still use this container. */
    default boolean stillValid(Player player) {
        // Minecraft leaves stillValid abstract; this default always allows.
        return true;
    }
}
