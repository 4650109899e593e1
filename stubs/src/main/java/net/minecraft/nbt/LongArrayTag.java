// Stand-in for Minecraft's LongArrayTag: an NBT array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(Arrays.copyOf(this.data, this.data.length));
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (long value : this.data) {
            output.writeLong(value);
        }
    }

    public int size() {
        return this.data.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        // Prints longs without Minecraft's L suffix: data {1, 2} gives [L;1,2] in this stub but
        // [L;1L,2L] in Minecraft.
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < this.data.length; i++) {
            out.append(i == 0 ? "" : ",").append(this.data[i]);
        }
        return out.append(']').toString();
    }
}
