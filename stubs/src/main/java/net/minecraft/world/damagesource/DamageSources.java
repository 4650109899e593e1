// Stand-in for Minecraft's DamageSources: a level's damage type table (entries and tags) and the factory of its sources.
package net.minecraft.world.damagesource;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> types = new ConcurrentHashMap<>();
    private final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> tags = new ConcurrentHashMap<>();

    public DamageSources() {
        // The built-in members of the vanilla tags this host uses; data may bind more.
        bindTag(DamageTypeTags.IS_FIRE, List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA));
        bindTag(DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(DamageTypes.OUT_OF_WORLD, DamageTypes.GENERIC_KILL));
    }

    /** Registers (or replaces) a damage type, as the data loader does for each damage_type entry. */
    public Holder.Reference<DamageType> register(ResourceKey<DamageType> key, DamageType type) {
        Holder.Reference<DamageType> holder = this.types.computeIfAbsent(key, k -> new Holder.Reference<>(k, type));
        holder.bindValue(type);
        holder.bindTags(tagsOf(key));
        return holder;
    }

    /** Sets the members of a damage type tag. */
    public void bindTag(TagKey<DamageType> tag, Collection<ResourceKey<DamageType>> members) {
        this.tags.put(tag, Set.copyOf(members));
        this.types.forEach((key, holder) -> holder.bindTags(tagsOf(key)));
    }

    /** The holder of a damage type; a key without data is registered with its path as message id. */
    public Holder<DamageType> type(ResourceKey<DamageType> key) {
        Holder.Reference<DamageType> holder = this.types.get(key);
        // Minecraft throws for a key missing from the registry; this registers one on demand.
        return holder != null ? holder : register(key, new DamageType(key.location().getPath()));
    }

    private Set<TagKey<DamageType>> tagsOf(ResourceKey<DamageType> key) {
        Set<TagKey<DamageType>> result = new HashSet<>();
        this.tags.forEach((tag, members) -> {
            if (members.contains(key)) {
                result.add(tag);
            }
        });
        return result;
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(type(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(type(key), directEntity, causingEntity);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
