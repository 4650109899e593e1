// Stand-in for ManasCore's SpawnPointHelper: moves an entity to a point, into another dimension when needed.
package io.github.manasmods.manascore.race.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class SpawnPointHelper {
    private SpawnPointHelper() {
    }

    /** Places the entity at the point and turns it; a missing dimension leaves it in its own level. */
    public static void teleportToAcrossDimensions(Entity entity, ResourceKey<Level> dimension, double x, double y, double z,
                                                  float yaw, float pitch) {
        MinecraftServer server = entity.getServer();
        ServerLevel target = server == null ? null : server.getLevel(dimension);
        if (target != null && target != entity.level()) {
            entity.level().removeEntity(entity);
            target.addFreshEntity(entity);
        }
        entity.moveTo(x, y, z, yaw, pitch);
    }
}
