// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: tells clients to drop players' tab-list entries.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
}
