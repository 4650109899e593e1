/*
 * Server-side menu provider that opens another player's inventory for the requesting player. The
 * display name embeds the puppet's name in a translated title. createMenu pairs the opener's
 * inventory with the puppet's inventory in a PuppetInventoryMenu.
 */
package com.github.syrabex.troverhaul.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class PuppetInventoryProvider implements MenuProvider {
    /**
     * Fixed at construction, so every menu this provider creates reads from this same player.
     */
    private final ServerPlayer puppet;

    public PuppetInventoryProvider(ServerPlayer puppet) {
        this.puppet = puppet;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("troverhaul.menu.puppet_inventory", puppet.getDisplayName());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The container id comes from the caller and is passed through unchanged so client and
        // server menus stay matched.
        return new PuppetInventoryMenu(containerId, playerInventory, puppet.getInventory());
    }
}
