// Stand-in for Minecraft's SavedData: level-wide data with a dirty flag, written as a compound when dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /** The file form: the data under "data". */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        return root;
    }

    /** Writes the data to the file when dirty, then clears the flag. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        try {
            NbtIo.writeCompressed(save(registries), file);
        } catch (IOException e) {
            // Throws and leaves the flag set; Minecraft logs the error instead.
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        setDirty(false);
    }

    /** How to make a fresh instance and how to load one from its saved compound. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
