// Stand-in for ManasCore's RaceAPI: gives an entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class RaceAPI {
    static {
        // The library's own game-bus listener: a living entity's race ticks with it.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, RaceAPI::onEntityTick);
        // A respawned player keeps its race and the race's attribute modifiers.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class, RaceAPI::onClone);
    }

    private static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(RaceStorage.KEY)) {
            event.getEntity().getPersistentData().put(RaceStorage.KEY, event.getOriginal().getPersistentData().getCompound(RaceStorage.KEY).copy());
            RaceStorage races = new RaceStorage(event.getEntity());
            races.getRace().ifPresent(race -> races.applyAttributes(race.getRace()));
        }
    }

    private RaceAPI() {
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide() && living.isAlive()
                && living.getPersistentData().contains(RaceStorage.KEY)) {
            getRaceFrom(living).getRace().ifPresent(race -> race.tick(living));
        }
    }

    public static Races getRaceFrom(LivingEntity entity) {
        return new RaceStorage(entity);
    }
}
