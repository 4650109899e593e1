// Stand-in for ManasCore's RaceAPI: gives an entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class RaceAPI {
    static {
        // The library's own game-bus listener: a living entity's race ticks with it.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, RaceAPI::onEntityTick);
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
