/*
 * Registers the renderer for the LOOTER_DARKNESS entity type; the annotation subscribes the static
 * handler to the mod event bus on the client only.
 */
package com.github.syrabex.troverhaul.client;

import com.github.syrabex.troverhaul.registry.EntityRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TroverhaulClientModEvents {
    /**
     * Private so the class is never instantiated; the event bus uses only the static handler.
     */
    private TroverhaulClientModEvents() {
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EntityRegistry.LOOTER_DARKNESS.get(), LooterDarknessRenderer::new);
    }
}
