/*
 * Registers the mod's nine config objects with ManasCore's ConfigRegistry at most once, even under
 * repeated or concurrent calls, because register() is synchronized and guarded by a static flag.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.ConfigRegistry;

public final class TroverhaulConfigs {
    private static boolean registered;

    private TroverhaulConfigs() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }

        ConfigRegistry.registerConfig(new ShadowRaceConfig());
        ConfigRegistry.registerConfig(new CarnationConfig());
        ConfigRegistry.registerConfig(new CarnationTransferConfig());
        ConfigRegistry.registerConfig(new MagiculeDensityConfig());
        ConfigRegistry.registerConfig(new ScavengerConfig());
        ConfigRegistry.registerConfig(new ManufacturerConfig());
        ConfigRegistry.registerConfig(new TsukuyomiConfig());
        ConfigRegistry.registerConfig(new MirrorConvergenceConfig());
        ConfigRegistry.registerConfig(new HolyMagicConfig());
        // Set only after all registrations return, so an exception partway through lets a later
        // call start again from the first config.
        registered = true;
    }
}
