// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, loaded from and saved to <name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    @Nullable
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** A storage under the folder; with a null folder nothing is read or written (held in memory only). */
    public DimensionDataStorage(@Nullable Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries == null ? RegistryAccess.EMPTY : registries;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) {
            return data;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    /** The data under the name: cached, else read from its file, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = this.cache.get(name);
        if (cached == null && !this.cache.containsKey(name)) {
            cached = readSavedData(factory, name);
            this.cache.put(name, cached);
        }
        return (T) cached;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (file == null || !Files.exists(file)) {
            return null;
        }
        // A read failure throws here, while Minecraft's storage logs the error and returns null;
        // the compound also goes straight to the deserializer without passing through a data fixer
        // first.
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), this.registries);
        } catch (IOException e) {
            throw new UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public synchronized void set(String name, SavedData data) {
        this.cache.put(name, data);
    }

    /** Writes every dirty entry to its file. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : this.cache.entrySet()) {
            Path file = getDataFile(entry.getKey());
            if (entry.getValue() != null && file != null) {
                try {
                    Files.createDirectories(file.getParent());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                entry.getValue().save(file, this.registries);
            }
        }
    }

    @Nullable
    private Path getDataFile(String name) {
        return this.dataFolder == null ? null : this.dataFolder.resolve(name + ".dat");
    }
}
