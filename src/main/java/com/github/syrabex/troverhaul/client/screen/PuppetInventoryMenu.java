package com.github.syrabex.troverhaul.client.screen;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Four-row chest layout over a puppet's main inventory and hotbar (its first 36 slots), with the
 * viewer's own inventory below; the client opens it as a plain four-row chest.
 */
public class PuppetInventoryMenu extends ChestMenu {
    private final Inventory puppetInventory;

    public PuppetInventoryMenu(int containerId, Inventory playerInventory, Inventory puppetInventory) {
        // Four rows of nine map only 36 slots, so the puppet's armor and offhand slots past index
        // 35 never appear in this menu.
        super(MenuType.GENERIC_9x4, containerId, playerInventory, puppetInventory, 4);
        this.puppetInventory = puppetInventory;
    }

    /**
     * Stays open while the puppet is alive and in the world, however far away it is, since the
     * puppet is controlled remotely.
     */
    @Override
    public boolean stillValid(Player player) {
        // The puppet is read from its inventory on every check, so this follows the same player
        // the menu was built over.
        Player puppet = puppetInventory.player;
        return puppet.isAlive() && !puppet.isRemoved();
    }
}
