// Stand-in for Minecraft's AbstractContainerMenu: an open menu's type, id and slots, with shift-click moving.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return this.menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    /** Moves the stack in the slot to the other side of the menu; returns what was moved, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Called when the menu closes for the player. */
    public void removed(Player player) {
    }

    /**
     * Puts the stack into the slots from start (inclusive) to end (exclusive), first merging into
     * matching stacks, then into empty slots; the stack shrinks by what went in. True when any did.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = this.slots.get(i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int limit = slot.getMaxStackSize(present);
                    int room = limit - present.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        present.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Fills empty slots until the stack runs out; Minecraft's version stops after the first
        // empty slot it fills.
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = this.slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.copyWithCount(amount));
                stack.shrink(amount);
                moved = true;
            }
        }
        return moved;
    }
}
