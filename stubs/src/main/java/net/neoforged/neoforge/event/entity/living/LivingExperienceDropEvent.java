// Stand-in for NeoForge's LivingExperienceDropEvent: the experience a dying entity drops; listeners may change it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    public LivingExperienceDropEvent(LivingEntity entity, @Nullable Player attackingPlayer, int originalExperience) {
        super(entity);
    }

    /**
     * Does nothing here; NeoForge's sets what getDroppedExperience() returns.
     */
    public void setDroppedExperience(int droppedExperience) {
    }
}
