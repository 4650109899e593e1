/*
 * Menu with no slots that carries a map of UUIDs to names and a mode flag from server to client.
 * The server writes both with writeBuf, and the buffer constructor reads them back in the same
 * order: count, then UUID and name pairs, then a single boolean for the mode.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.registry.ModMenuTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ManipulatorTransmitMenu extends AbstractContainerMenu {
    private final Map<UUID, String> subordinates;

    private final TransmitMode transmitMode;

    public enum TransmitMode {
        MANIPULATOR,
        SUBORDINATE
    }

    /**
     * readMap has to run before readMode because the mode flag follows the map in the buffer.
     */
    public ManipulatorTransmitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, readMap(buf), readMode(buf));
    }

    public ManipulatorTransmitMenu(int id, Inventory inv, Map<UUID, String> subs) {
        this(id, inv, subs, TransmitMode.MANIPULATOR);
    }

    public ManipulatorTransmitMenu(int id, Inventory inv, Map<UUID, String> subs, TransmitMode mode) {
        super(ModMenuTypes.MANIPULATOR_TRANSMIT.get(), id);
        this.subordinates = subs;
        this.transmitMode = mode;
    }

    public Map<UUID, String> getSubordinates() {
        return subordinates;
    }

    public boolean isSubordinateMode() {
        return transmitMode == TransmitMode.SUBORDINATE;
    }

    /**
     * True only when at least one entry is present.
     */
    public boolean check() {
        return !subordinates.isEmpty();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    public static void writeBuf(FriendlyByteBuf buf, Map<UUID, String> subs) {
        writeBuf(buf, subs, TransmitMode.MANIPULATOR);
    }

    public static void writeBuf(FriendlyByteBuf buf, Map<UUID, String> subs, TransmitMode mode) {
        buf.writeVarInt(subs.size());
        subs.forEach((id, name) -> {
            buf.writeUUID(id);
            buf.writeUtf(name);
        });
        // Only SUBORDINATE writes true, so any other mode reads back as MANIPULATOR.
        buf.writeBoolean(mode == TransmitMode.SUBORDINATE);
    }

    private static Map<UUID, String> readMap(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Entries go into a HashMap, so the sender's iteration order is not kept on the reading
        // side.
        Map<UUID, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            UUID id = buf.readUUID();
            // Each name is read with a limit of Short.MAX_VALUE characters.
            String name = buf.readUtf(Short.MAX_VALUE);
            map.put(id, name);
        }
        return map;
    }

    // Older senders may omit the mode flag; default to manipulator mode then.
    private static TransmitMode readMode(FriendlyByteBuf buf) {
        if (buf.readableBytes() < 1) {
            return TransmitMode.MANIPULATOR;
        }
        return buf.readBoolean() ? TransmitMode.SUBORDINATE : TransmitMode.MANIPULATOR;
    }
}
