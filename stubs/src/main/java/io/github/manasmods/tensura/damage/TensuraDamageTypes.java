// Stand-in for the host's TensuraDamageTypes: the host's damage type keys and the factory methods for their sources.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> DEATH_WISH = create("death_wish");
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = create("fire_elemental");
    public static final ResourceKey<DamageType> HOLY_DAMAGE = create("holy_damage");
    public static final ResourceKey<DamageType> PREDATION = create("predation");
    public static final ResourceKey<DamageType> REFLECTED = create("reflected");
    public static final ResourceKey<DamageType> SOUL_SCATTER = create("soul_scatter");
    public static final ResourceKey<DamageType> WIND_ELEMENTAL = create("wind_elemental");

    private TensuraDamageTypes() {
    }

    private static ResourceKey<DamageType> create(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }

    public static DamageSource getDamageSource(Level level, ResourceKey<DamageType> type) {
        return level.damageSources().source(type);
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return level.damageSources().source(type, attacker);
    }

    public static DamageSource getIndirectEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker, Entity directEntity) {
        return level.damageSources().source(type, directEntity, attacker);
    }
}
