/*
 * Container menu with no item slots that carries a map from integer ids to names, plus a mode
 * value, from server to client. writeBuf on the sending side and the buffer constructor on the
 * receiving side must agree on the order: a VarInt count, then an int and a UTF string for each
 * entry, then one byte for the mode.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.registry.ModMenuTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ManipulatorSelectMenu extends AbstractContainerMenu {
    private final Map<Integer, String> subs;
    private final int mode;

    public ManipulatorSelectMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Java evaluates arguments from left to right, so readMap reads all entries before the
        // mode byte, matching the order writeBuf uses.
        this(id, inv, readMap(buf), buf.readByte());
    }

    public ManipulatorSelectMenu(int id, Inventory inv, Map<Integer, String> subs, int mode) {
        super(ModMenuTypes.MANIPULATOR_SELECT.get(), id);
        this.subs = subs;
        this.mode = mode;
    }

    public Map<Integer, String> getSubs() { return subs; }
    public int getMode() { return mode; }

    /**
     * With no slots there is nothing to shift-move, and the menu never closes itself for distance
     * or other reasons.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    public static void writeBuf(FriendlyByteBuf buf, Map<Integer, String> map, int mode) {
        buf.writeVarInt(map.size());
        map.forEach((id, name) -> {
            buf.writeInt(id);
            buf.writeUtf(name);
        });
        // Only the low 8 bits are written, and readByte returns a signed value, so modes above 127
        // come back negative.
        buf.writeByte(mode);
    }

    private static Map<Integer, String> readMap(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // A HashMap does not keep the written order, and a repeated id keeps only the last name
        // read.
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(buf.readInt(), buf.readUtf());
        }
        return map;
    }
}
