/*
 * Client-side registration that binds three menu types to screen constructors, so when one of
 * these menus is opened the client builds the matching screen around the menu, inventory and
 * title. Each lambda is cast to ScreenConstructor with explicit menu and screen types so the
 * generic register call can infer them; the registration runs during the mod-bus
 * RegisterMenuScreensEvent.
 */
package com.github.syrabex.troverhaul.client.gui;

import com.github.syrabex.troverhaul.registry.ModMenuTypes;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModScreens {

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.MANIPULATOR_TRANSMIT.get(),
                (MenuScreens.ScreenConstructor<ManipulatorTransmitMenu, ManipulatorTransmitScreen>) (menu, inventory, title) ->
                        new ManipulatorTransmitScreen(menu, inventory, title));
        event.register(ModMenuTypes.MANIPULATOR_SELECT.get(),
                (MenuScreens.ScreenConstructor<ManipulatorSelectMenu, ManipulatorSelectScreen>) (menu, inventory, title) ->
                        new ManipulatorSelectScreen(menu, inventory, title));
        event.register(ModMenuTypes.IMITATOR_SLOT.get(),
                (MenuScreens.ScreenConstructor<ImitatorSlotMenu, ImitatorSlotScreen>) (menu, inventory, title) ->
                        new ImitatorSlotScreen(menu, inventory, title));
    }
}
