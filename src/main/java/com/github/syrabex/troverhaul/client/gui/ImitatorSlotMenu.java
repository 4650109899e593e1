/*
 * Container menu with no item slots that carries a list of slot names and a Mode to the client.
 * The server builds it directly from a name list and Mode and serializes them with write. The
 * client rebuilds it through the buffer constructor, which reads the count, then each name, then
 * the mode id in that same order.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Minimal container menu used by the Imitator Record / Transform actions to pick a slot
 * from a list of named slots. The server opens it with a snapshot of the slot names.
 */
public class ImitatorSlotMenu extends AbstractContainerMenu {

    /**
     * Ids map 1 to TRANSFORM and anything else to RECORD, matching write, which writes 1 only for
     * TRANSFORM.
     */
    public enum Mode { RECORD, TRANSFORM; public static Mode fromId(int i) { return i == 1 ? TRANSFORM : RECORD; } }

    private final List<String> slots;
    private final Mode mode;

    public ImitatorSlotMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the names are read before the mode varint,
        // matching the order write puts them in.
        this(id, inv, read(buf), Mode.fromId(buf.readVarInt()));
    }

    public ImitatorSlotMenu(int id, Inventory inv, List<String> slots, Mode mode) {
        super(ModMenuTypes.IMITATOR_SLOT.get(), id);
        this.slots = slots;
        this.mode = mode;
    }

    public List<String> getSlots() { return slots; }
    public Mode getMode() { return mode; }

    /**
     * No item slots exist, so the menu never closes because of distance and shift-click moves
     * nothing.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int idx) { return ItemStack.EMPTY; }

    public static void write(FriendlyByteBuf buf, List<String> slots, Mode mode) {
        // The count goes first so read knows how many strings follow; an empty list writes 0 and
        // no names.
        buf.writeVarInt(slots.size());
        slots.forEach(buf::writeUtf);
        buf.writeVarInt(mode == Mode.TRANSFORM ? 1 : 0);
    }

    private static List<String> read(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(buf.readUtf());
        return out;
    }
}
