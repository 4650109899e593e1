// Stand-in for Minecraft's Language: the loaded translation table that translatable text resolves through.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    /**
     * Starts empty; Minecraft starts with the bundled en_us table.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    protected Language(Map<String, String> translations) {
        this.translations = new HashMap<>(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Replaces the active table, as the client does after loading the language files. */
    public static void inject(Language language) {
        instance = language;
    }

    public static Language fromMap(Map<String, String> translations) {
        return new Language(translations);
    }

    public String getOrDefault(String key) {
        return this.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = this.translations.get(key);
        return value != null ? value : fallback;
    }

    public boolean has(String key) {
        return this.translations.containsKey(key);
    }
}
