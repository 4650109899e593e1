// Stand-in for Minecraft's ByteArrayTag: an NBT array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(Arrays.copyOf(this.data, this.data.length));
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (byte value : this.data) {
            output.writeByte(value);
        }
    }

    public int size() {
        return this.data.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        // Prints bytes without Minecraft's B suffix: data {1, 2} gives [B;1,2] in this stub but
        // [B;1B,2B] in Minecraft.
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < this.data.length; i++) {
            out.append(i == 0 ? "" : ",").append(this.data[i]);
        }
        return out.append(']').toString();
    }

    public byte[] getAsByteArray() {
        return this.data;
    }
}
