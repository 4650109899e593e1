// Stand-in for ManasCore's RaceAPI: gives an entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private RaceAPI() {
    }

    public static Races getRaceFrom(LivingEntity entity) {
        return new RaceStorage(entity);
    }
}
