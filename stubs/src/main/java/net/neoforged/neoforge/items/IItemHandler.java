// Stand-in for NeoForge's IItemHandler: slots of item stacks that can be read and taken from.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks NeoForge's insert, slot limit and validity methods.
 */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to amount items out of the slot (only reports when simulate) and returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
