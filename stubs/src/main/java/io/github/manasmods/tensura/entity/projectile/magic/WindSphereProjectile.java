// Stand-in for Tensura's WindSphereProjectile: a ball of wind shot by a caster.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class WindSphereProjectile extends TensuraFlyingProjectile {
    public WindSphereProjectile(EntityType<? extends WindSphereProjectile> type, Level level) {
        super(type, level);
    }

    public WindSphereProjectile(Level level, LivingEntity owner) {
        super(MiscEntityTypes.WIND_SPHERE.get(), level, owner);
    }
}
