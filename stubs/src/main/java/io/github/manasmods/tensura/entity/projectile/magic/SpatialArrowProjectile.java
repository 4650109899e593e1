// Stand-in for Tensura's SpatialArrowProjectile: an arrow of space shot by a caster.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SpatialArrowProjectile extends TensuraFlyingProjectile {
    public SpatialArrowProjectile(EntityType<? extends SpatialArrowProjectile> type, Level level) {
        super(type, level);
    }

    public SpatialArrowProjectile(Level level, LivingEntity owner) {
        super(MiscEntityTypes.SPATIAL_ARROW.get(), level, owner);
    }
}
