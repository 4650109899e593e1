// Stand-in for Tensura's TensuraEntityEvents: host entity events other mods listen to (forced taming).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface TensuraEntityEvents {
    /** Posted before an entity is forcibly tamed (mind control); false vetoes. */
    Event<ForceTameEvent> FORCE_TAME_EVENT = EventFactory.createEventResult();

    /** Posted before an entity is moved by instant transmission; listeners may move the spot, false vetoes. */
    Event<InstantTransmissionEvent> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult();

    @FunctionalInterface
    interface ForceTameEvent {
        EventResult tame(LivingEntity target, LivingEntity tamer, boolean temporary);
    }

    @FunctionalInterface
    interface InstantTransmissionEvent {
        EventResult transmission(Entity entity, LivingEntity user, Changeable<Vec3> position, WarpPoint.TransmissionType type);
    }
}
