// Stand-in for Tensura's MiscEntityTypes: the host's ability entities, registered in the entity type registry.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.magic.field.DeathBlessingField;
import io.github.manasmods.tensura.entity.projectile.magic.SpatialArrowProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindSphereProjectile;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class MiscEntityTypes {
    public static final Supplier<EntityType<CloneEntity>> CLONE = register("clone",
            EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final Supplier<EntityType<PredatorMistProjectile>> GLUTTONY_MIST = register("gluttony_mist",
            EntityType.Builder.<PredatorMistProjectile>of(PredatorMistProjectile::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<BreathEntity>> WIND_BREATH = register("wind_breath",
            EntityType.Builder.<BreathEntity>of((type, level) -> new BreathEntity(type, level, TensuraDamageTypes.WIND_ELEMENTAL),
                    MobCategory.MISC).sized(1.0F, 1.0F));
    public static final Supplier<EntityType<WindSphereProjectile>> WIND_SPHERE = register("wind_sphere",
            EntityType.Builder.<WindSphereProjectile>of(WindSphereProjectile::new, MobCategory.MISC).sized(0.8F, 0.8F));
    public static final Supplier<EntityType<SpatialArrowProjectile>> SPATIAL_ARROW = register("spatial_arrow",
            EntityType.Builder.<SpatialArrowProjectile>of(SpatialArrowProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final Supplier<EntityType<DeathBlessingField>> DEATH_BLESSING = register("death_blessing",
            EntityType.Builder.<DeathBlessingField>of(DeathBlessingField::new, MobCategory.MISC).sized(1.0F, 1.0F));

    private MiscEntityTypes() {
    }

    private static <T extends Entity> Supplier<EntityType<T>> register(String name, EntityType.Builder<T> builder) {
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                builder.build(name));
        return () -> type;
    }
}
