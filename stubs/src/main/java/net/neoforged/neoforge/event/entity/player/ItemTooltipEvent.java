// Stand-in for NeoForge's ItemTooltipEvent: posted while an item's tooltip lines are built; listeners may add lines.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    @Nullable
    private final Player entity;
    private final List<Component> toolTip;

    /**
     * flags is dropped here; NeoForge's keeps it for getFlags().
     */
    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player entity, List<Component> toolTip, TooltipFlag flags) {
        this.itemStack = itemStack;
        this.entity = entity;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The player looking at the tooltip, or null (e.g. while the game starts). */
    @Nullable
    public Player getEntity() {
        return entity;
    }

    /** The tooltip lines; add to this list. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
