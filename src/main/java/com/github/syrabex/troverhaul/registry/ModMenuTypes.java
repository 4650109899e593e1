/*
 * Declares three menu types through IMenuTypeExtension.create, whose factories take a network
 * buffer as well as the id and inventory. The client builds each menu from the extra data the
 * server wrote when opening it, so write and read order must match. The register joins the mod bus
 * through register.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.client.gui.ImitatorSlotMenu;
import com.github.syrabex.troverhaul.client.gui.ManipulatorSelectMenu;
import com.github.syrabex.troverhaul.client.gui.ManipulatorTransmitMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "troverhaul");

    /**
     * The constructor reference has to fit the (id, inventory, buffer) factory shape.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ManipulatorTransmitMenu>> MANIPULATOR_TRANSMIT =
            MENUS.register("manipulator_transmit", () -> IMenuTypeExtension.create(ManipulatorTransmitMenu::new));

    /**
     * Passes id, inventory and buffer straight to the ManipulatorSelectMenu constructor, the same
     * as a constructor reference.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ManipulatorSelectMenu>> MANIPULATOR_SELECT =
            MENUS.register("manipulator_select", () -> IMenuTypeExtension.create((id, inv, buf) -> new ManipulatorSelectMenu(id, inv, buf)));

    /**
     * Opened with the slot names and mode that ImitatorSlotMenu.write puts in the buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ImitatorSlotMenu>> IMITATOR_SLOT =
            MENUS.register("imitator_slot", () -> IMenuTypeExtension.create(ImitatorSlotMenu::new));

    /**
     * Must be called before the registry events fire, because the holders above are only filled
     * during them.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
