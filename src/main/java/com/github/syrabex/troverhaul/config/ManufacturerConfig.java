/*
 * Holds the Manufacturer skill settings, saved under troverhaul/manufacturer and marked to sync to
 * clients: the Magic Creation cooldown and a switch for degradation.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public final class ManufacturerConfig extends ManasConfig {
    @Comment("Magic Creation cooldown in skill-seconds.")
    public int magicCreationCooldown = 600;
    /**
     * Defaults to true, so degradation applies unless it is turned off.
     */
    @Comment("When false, Manufacturer does not apply resistance/nullification degradation. Useful for testing Magic Alteration damage attributes.")
    public boolean degradationEnabled = true;

    @Override
    public String getFileName() {
        return "troverhaul/manufacturer";
    }
}
