// Stand-in for Minecraft's BuiltInRegistries: the static registries, themselves listed in REGISTRY.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** Every static registry (the loader posts one RegisterEvent per entry; new registries add themselves). */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    /**
     * BLOCK, ITEM and ENTITY_TYPE are plain MappedRegistry instances here, unlike Minecraft, where
     * they are defaulted registries whose default entry is air for blocks and items and pig for
     * entity types.
     */
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU);
    public static final Registry<ResourceLocation> CUSTOM_STAT = create(Registries.CUSTOM_STAT);

    private BuiltInRegistries() {
    }

    /** Makes a registry under the key and lists it in REGISTRY. */
    public static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        register(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    private static void register(ResourceKey<?> key, Registry<?> registry) {
        REGISTRY.register((ResourceKey<Registry<?>>) ResourceKey.create(REGISTRY.key(), key.location()), registry);
    }
}
