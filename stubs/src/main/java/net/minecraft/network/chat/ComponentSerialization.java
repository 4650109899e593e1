// Stand-in for Minecraft's ComponentSerialization: the stream codec that sends text components (as their JSON form).
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /** Longest JSON text a component may take on the wire. */
    private static final int MAX_LENGTH = 262144;

    /**
     * Sends JSON text; Minecraft sends components as NBT instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buffer) {
            return Component.Serializer.fromJson(buffer.readUtf(MAX_LENGTH), buffer.registryAccess());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Component value) {
            buffer.writeUtf(Component.Serializer.toJson(value, buffer.registryAccess()), MAX_LENGTH);
        }
    };

    private ComponentSerialization() {
    }
}
