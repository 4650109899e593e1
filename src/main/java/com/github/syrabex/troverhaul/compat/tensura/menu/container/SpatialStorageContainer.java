package com.github.syrabex.troverhaul.compat.tensura.menu.container;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * In-memory item grid with a configurable stack limit; serializes to {@code SpatialStorage} NBT.
 *
 * <p>Items are persisted as a list under {@value #TAG_ITEMS}, each entry holding a slot index and stack.</p>
 */
public class SpatialStorageContainer extends SimpleContainer {
    private static final String TAG_ITEMS = "Items";

    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) {
        super(size);
        // Limits below 1 are raised to 1, so a 0 or negative limit still allows single items.
        this.maxStackSize = Math.max(1, maxStackSize);
    }

    @Override
    public int getMaxStackSize() {
        return this.maxStackSize;
    }

    public void loadFromTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A null or empty tag leaves current contents untouched, unlike a tag without Items, which
        // clears the grid.
        if (tag == null || tag.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.getContainerSize(); i++) {
            this.setItem(i, ItemStack.EMPTY);
        }
        if (!tag.contains(TAG_ITEMS, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = tag.getList(TAG_ITEMS, Tag.TAG_COMPOUND);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag entry = list.getCompound(k);
            // Masked to read the byte as unsigned, so slots 128..255 survive the round trip;
            // values outside the grid are skipped.
            int slot = entry.getByte("Slot") & 255;
            if (slot < 0 || slot >= this.getContainerSize()) {
                continue;
            }
            if (entry.contains("Stack", Tag.TAG_COMPOUND)) {
                try {
                    // Parsed with the world's registries, matching saveToTag, so enchantments and
                    // other data-driven components load; an unparsable stack leaves that slot empty.
                    this.setItem(slot, ItemStack.parse(registries, entry.getCompound("Stack")).orElse(ItemStack.EMPTY));
                } catch (Exception ignored) {
                    this.setItem(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    public CompoundTag saveToTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            // The byte cast only round-trips for containers of up to 256 slots.
            entry.putByte("Slot", (byte) i);
            CompoundTag stackTag = new CompoundTag();
            stack.save(registries, stackTag);
            entry.put("Stack", stackTag);
            list.add(entry);
        }
        CompoundTag out = new CompoundTag();
        out.put(TAG_ITEMS, list);
        return out;
    }

    /**
     * Persist this grid into the given skill tag under {@code SpatialStorage}.
     */
    public void applyToSkillTag(CompoundTag skillRoot, HolderLookup.Provider registries) {
        if (skillRoot == null) {
            return;
        }
        skillRoot.put("SpatialStorage", this.saveToTag(registries));
    }
}
