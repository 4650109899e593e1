/*
 * Registers the imitation library capability on every player entity during mod-bus capability
 * registration, with ImitationLibraryCapability::provide building each player's instance.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD)
public class ImitatorModEvents {

    @SubscribeEvent
    public static void registerCaps(RegisterCapabilitiesEvent event) {
        event.registerEntity(ImitationLibraryCapability.CAPABILITY, EntityType.PLAYER,
            ImitationLibraryCapability::provide);
    }
}
