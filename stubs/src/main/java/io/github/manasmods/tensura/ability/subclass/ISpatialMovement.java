// Stand-in for Tensura's ISpatialMovement: an ability that warps its user (costs, charge, cooldown) and the warp itself.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface ISpatialMovement {
    /** The mode of the ability that warps. */
    int getSpatialMovementModeIndex();

    /** Magicules a warp over the distance costs. */
    double getWarpCost(double distance);

    /** Magicules a portal over the distance costs. */
    double getPortalCost(double distance);

    boolean canDimensionTravel(ManasSkillInstance instance, LivingEntity entity);

    /** Magicules going from one dimension to another costs. */
    double getDimensionTravelCost(ResourceKey<Level> from, ResourceKey<Level> to);

    /** Ticks a warp charges before it happens. */
    int getWarpChargeTick(ManasSkillInstance instance, LivingEntity entity);

    /** Cooldown, in seconds, after a warp. */
    int getWarpCooldown(ManasSkillInstance instance, LivingEntity entity);

    /**
     * Opens the host's warp menu (its warp points) for the player using the ability. The menu is the
     * host's own client screen, which this stand-in does not have, so nothing opens.
     */
    default void openSpatialMovementMenu(ServerPlayer player, ISpatialMovement ability) {
    }

    /** Moves the entity to the point in its own level. */
    static void warp(Entity entity, double x, double y, double z) {
        entity.teleportTo(x, y, z);
        entity.resetFallDistance();
    }

    /** Moves the entity (warped by the user) to the point in the dimension, keeping its facing. */
    static void warp(Entity entity, LivingEntity user, double x, double y, double z, ResourceKey<Level> dimension) {
        SpawnPointHelper.teleportToAcrossDimensions(entity, dimension, x, y, z, entity.getYRot(), entity.getXRot());
        entity.resetFallDistance();
    }
}
