// Stand-in for Minecraft's ConsumeItemTrigger: the advancement trigger for using up an item (no advancements here).
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    /** Advancements listening to this trigger would be checked here; the stand-in host has none. */
    public void trigger(ServerPlayer player, ItemStack stack) {
    }
}
