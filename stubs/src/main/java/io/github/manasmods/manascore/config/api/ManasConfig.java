// Stand-in for ManasCore's ManasConfig: a config object whose public fields are its values, kept as a JSON file.
package io.github.manasmods.manascore.config.api;

import io.github.manasmods.manascore.config.ConfigRegistry;

public abstract class ManasConfig {
    /** Path of the config file below the config directory, without extension. */
    public abstract String getFileName();

    /** Writes the current field values to this config's file. */
    public void save() {
        ConfigRegistry.save(this);
    }
}
