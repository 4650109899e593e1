// Stand-in for Minecraft's SpawnEggItem: an egg item that spawns one entity type.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<? extends Mob> type;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        // Both colors are dropped here; the game's egg keeps them for tinting.
        this.type = type;
    }
}
