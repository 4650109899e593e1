/*
 * Registers the looter_darkness entity type in a deferred register and supplies its attribute set
 * when the mod bus fires EntityAttributeCreationEvent. The register has to be attached to the mod
 * bus through register before that event, because registerAttributes resolves LOOTER_DARKNESS with
 * get.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD)
public class EntityRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "troverhaul");

    /**
     * MISC category, with a hitbox 0.6 wide and 1.95 tall, tracked by clients within a range of 8
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LooterDarknessEntity>> LOOTER_DARKNESS = ENTITIES.register("looter_darkness",
            () -> EntityType.Builder.of(LooterDarknessEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(8)
                    .build("troverhaul:looter_darkness")
    );

    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each living entity type needs an attribute supplier in this event, and the builder from
        // createAttributes is built once here.
        event.put(LOOTER_DARKNESS.get(), LooterDarknessEntity.createAttributes().build());
    }
}
