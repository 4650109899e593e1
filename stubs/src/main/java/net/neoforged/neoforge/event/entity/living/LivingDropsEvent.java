// Stand-in for NeoForge's LivingDropsEvent: a dying entity's drops before they land; cancelling drops nothing.
package net.neoforged.neoforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDropsEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final Collection<ItemEntity> drops;

    /**
     * recentlyHit is dropped here; NeoForge's keeps it for isRecentlyHit().
     */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
    }

    /** The live drop list: what listeners leave in it is what lands. */
    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
