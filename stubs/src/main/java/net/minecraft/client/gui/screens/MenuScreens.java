// Stand-in for Minecraft's MenuScreens: which screen opens for each menu type, and opening it for a menu the server opened.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own screens: its generic 9-wide menus open as a chest.
        register(MenuType.GENERIC_9x4, ContainerScreen::new);
        register(MenuType.GENERIC_9x6, ContainerScreen::new);
    }

    private MenuScreens() {
    }

    /** Binds the screen to the menu type; a type gets one screen. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        synchronized (SCREENS) {
            if (SCREENS.putIfAbsent(type, constructor) != null) {
                throw new IllegalStateException("Duplicate screen registration for menu type " + type);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type) {
        synchronized (SCREENS) {
            return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
        }
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        /**
         * Opens the screen for a menu the server opened: the client's menu is made from the extra
         * data the server sent, then its screen is shown.
         */
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId, RegistryFriendlyByteBuf extraData) {
            Inventory inventory = minecraft.player.getInventory();
            T menu = type.create(containerId, inventory, extraData);
            // Minecraft also sets the player's containerMenu to this menu; this stub does not.
            minecraft.setScreen(this.create(menu, inventory, title));
        }
    }
}
