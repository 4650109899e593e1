// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: the entities, by id, that leave the client's level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<ClientGamePacketListener> {
}
