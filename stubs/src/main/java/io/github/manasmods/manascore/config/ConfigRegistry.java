// Stand-in for ManasCore's ConfigRegistry: keeps one instance per config class, read from and written to JSON files.
package io.github.manasmods.manascore.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<Class<?>, ManasConfig> CONFIGS = new ConcurrentHashMap<>();
    /** Directory the config files live in; null keeps configs in memory only. */
    private static volatile Path configDirectory;

    private ConfigRegistry() {
    }

    /** Sets the directory config files are read from and written to (the game's config folder). */
    public static void setConfigDirectory(Path directory) {
        configDirectory = directory;
    }

    /**
     * Registers the config: values already in its file replace the defaults, then the file is
     * written back so new fields appear in it. Returns the instance that is now registered.
     */
    public static <T extends ManasConfig> T registerConfig(T config) {
        load(config);
        save(config);
        CONFIGS.put(config.getClass(), config);
        return config;
    }

    /** The registered instance of the class, or null when none was registered. */
    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.get(type));
    }

    public static void save(ManasConfig config) {
        Path file = fileOf(config);
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void load(ManasConfig config) {
        Path file = fileOf(config);
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        ManasConfig read;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            read = GSON.fromJson(reader, config.getClass());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (read == null) {
            return;
        }
        // Copy the read values into the given instance, so the caller's object is the live config.
        for (Class<?> c = config.getClass(); c != null && c != ManasConfig.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || Modifier.isFinal(mods)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(read);
                    if (value != null) {
                        field.set(config, value);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A field that cannot be copied keeps its default.
                }
            }
        }
    }

    private static Path fileOf(ManasConfig config) {
        Path dir = configDirectory;
        return dir == null ? null : dir.resolve(config.getFileName() + ".json");
    }
}
