// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the offhand, saved as a slot-numbered list.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public final Player player;
    public final List<ItemStack> items = filled(36);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    /** The hotbar slot (0-8) held in the main hand. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    /** Puts the stack into the first empty main slot; false when none is empty. */
    public boolean add(ItemStack stack) {
        // Only empty slots are filled here; Minecraft's add first tops up stacks of the same item
        // and components.
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) {
                setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    private static List<ItemStack> filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return Arrays.asList(stacks);
    }

    /** Writes each non-empty stack with its slot: main 0-35, armour 100-103, offhand 150. */
    public ListTag save(ListTag list) {
        saveSection(list, items, 0);
        saveSection(list, armor, 100);
        saveSection(list, offhand, 150);
        return list;
    }

    private void saveSection(ListTag list, List<ItemStack> section, int firstSlot) {
        for (int i = 0; i < section.size(); i++) {
            ItemStack stack = section.get(i);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putByte("Slot", (byte) (firstSlot + i));
                list.add(stack.save(player.registryAccess(), slotTag));
            }
        }
    }

    /** Empties the inventory and reads back what save wrote. */
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.getCompound(i);
            int slot = slotTag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), slotTag).orElse(ItemStack.EMPTY);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + armor.size()) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + offhand.size()) {
                offhand.set(slot - 150, stack);
            }
        }
    }

    /** Container view: main 0-35, then armour 36-39, then the offhand 40. */
    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    private List<ItemStack> sectionOf(int slot) {
        if (slot < items.size()) {
            return items;
        }
        return slot < items.size() + armor.size() ? armor : offhand;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) {
            return slot;
        }
        return slot < items.size() + armor.size() ? slot - items.size() : slot - items.size() - armor.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) {
            return ItemStack.EMPTY;
        }
        return sectionOf(slot).get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < getContainerSize()) {
            sectionOf(slot).set(indexIn(slot), stack == null ? ItemStack.EMPTY : stack);
            setChanged();
        }
    }

    /** Usable while its owner is in the world and within eight blocks of the user. */
    @Override
    public boolean stillValid(Player user) {
        if (player.isRemoved()) {
            return false;
        }
        double dx = user.getX() - player.getX();
        double dy = user.getY() - player.getY();
        double dz = user.getZ() - player.getZ();
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> section : List.of(items, armor, offhand)) {
            for (int i = 0; i < section.size(); i++) {
                section.set(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    /** Marks the inventory changed; nothing in the stand-in watches for changes. */
    public void setChanged() {
    }
}
