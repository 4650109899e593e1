// Stand-in for Minecraft's ByteTag: an NBT byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    public static ByteTag valueOf(byte data) {
        // Allocates a new tag on every call, where Minecraft returns a cached instance for each
        // byte value, so == can differ between the two.
        return new ByteTag(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(this.data);
    }

    @Override
    public Number getAsNumber() {
        return this.data;
    }

    @Override
    public String toString() {
        return this.data + "b";
    }
}
