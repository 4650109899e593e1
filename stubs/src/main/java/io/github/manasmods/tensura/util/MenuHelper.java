// Stand-in for Tensura's MenuHelper: small menu messages of the host.
package io.github.manasmods.tensura.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class MenuHelper {
    private MenuHelper() {
    }

    /** Tells the player the feature is not there yet (action bar). */
    public static void sendComingSoonMessage(Player player) {
        player.displayClientMessage(Component.translatable("tensura.message.coming_soon").withStyle(ChatFormatting.GRAY), true);
    }
}
