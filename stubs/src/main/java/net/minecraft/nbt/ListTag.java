// Stand-in for Minecraft's ListTag: an NBT list whose elements all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The type id shared by the elements (TAG_END while the list is empty and untyped). */
    public int getElementType() {
        return this.type;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(this.list.size());
        for (Tag tag : this.list) {
            copied.add(tag.copy());
        }
        return new ListTag(copied, this.type);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte elementType = this.list.isEmpty() ? TAG_END : this.type;
        output.writeByte(elementType);
        output.writeInt(this.list.size());
        for (Tag tag : this.list) {
            tag.write(output);
        }
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) {
            return false;
        }
        if (this.type == TAG_END) {
            this.type = tag.getId();
            return true;
        }
        return this.type == tag.getId();
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag previous = this.list.get(index);
        if (!setTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.type);
        }
        return previous;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!addTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.type);
        }
    }

    @Override
    public Tag remove(int index) {
        Tag previous = this.list.remove(index);
        if (this.list.isEmpty()) {
            this.type = TAG_END;
        }
        return previous;
    }

    public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        this.list.set(index, tag);
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        this.list.add(index, tag);
        return true;
    }

    @Override
    public void clear() {
        this.list.clear();
        this.type = TAG_END;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    public ListTag getList(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof ListTag tag) {
            return tag;
        }
        return new ListTag();
    }

    public int getInt(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public double getDouble(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    /** A string tag's text; any other element in its SNBT form; "" past the end. */
    public String getString(int index) {
        if (index < 0 || index >= this.list.size()) {
            return "";
        }
        Tag tag = this.list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ListTag other && other.list.equals(this.list));
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < this.list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(this.list.get(i));
        }
        return out.append(']').toString();
    }
}
