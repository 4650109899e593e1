// Stand-in for Minecraft's EntityType: a kind of entity, its factory, category and dimensions (registered in BuiltInRegistries.ENTITY_TYPE).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are never made by their type; they come from a connection or a profile. */
    public static final EntityType<Player> PLAYER = register("player",
            new EntityType<>(null, MobCategory.MISC, new EntityDimensions(0.6F, 1.8F, 1.62F, false)));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            new EntityType<>(Zombie::new, MobCategory.MONSTER, new EntityDimensions(0.6F, 1.95F, 1.74F, false)));
    public static final EntityType<Husk> HUSK = register("husk",
            new EntityType<>(Husk::new, MobCategory.MONSTER, new EntityDimensions(0.6F, 1.95F, 1.74F, false)));
    public static final EntityType<Ravager> RAVAGER = register("ravager",
            new EntityType<>(Ravager::new, MobCategory.MONSTER, new EntityDimensions(1.95F, 2.2F, 2.1F, false)));

    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, new EntityDimensions(0.25F, 0.25F, 0.2125F, false)));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    /**
     * Only the factory, category and dimensions are kept, unlike Minecraft, whose types also hold
     * fire immunity, tracking range and update interval.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(path), type);
    }

    /** A new entity of this type in the level, or null when this type cannot be made that way. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** This type's entry in the entity type registry; fails for a type that is not registered. */
    public net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this)
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered entity type " + this));
    }

    /** True when this type's registry entry carries the tag. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** "entity.<namespace>.<path>" from the registered id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /** How far (in chunks) clients track the entity; the stand-in sends everything, so it is not kept. */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /** The id is only a name for data fixing; the registry gives the type its id. */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions);
        }
    }
}
