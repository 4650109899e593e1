// Stand-in for Minecraft's ClientboundSystemChatPacket: a system message for the client's chat, or for its action bar (overlay).
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSystemChatPacket> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, ClientboundSystemChatPacket::content,
            ByteBufCodecs.BOOL, ClientboundSystemChatPacket::overlay,
            ClientboundSystemChatPacket::new);
}
