// Stand-in for Minecraft's ClientboundOpenScreenPacket (with NeoForge's extra data): tells the client to open a menu's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * @param containerId the menu's id on both sides
 * @param type        the menu's type; its client copy is made from it
 * @param title       the screen's title
 * @param extraData   the bytes the server wrote for the client's menu factory (empty when none)
 */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData)
        implements Packet<ClientGamePacketListener> {
}
