// Stand-in for Minecraft's ByteBufCodecs: the primitive stream codecs this mod composes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            return friendly(buffer).readVarInt();
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            friendly(buffer).writeVarInt(value);
        }
    };

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(ByteBuf buffer) {
                return friendly(buffer).readByteArray(maxLength);
            }

            @Override
            public void encode(ByteBuf buffer, byte[] value) {
                if (value.length > maxLength) {
                    throw new IllegalArgumentException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
                }
                friendly(buffer).writeByteArray(value);
            }
        };
    }

    private static FriendlyByteBuf friendly(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buffer);
    }
}
