// Stand-in for FML's FMLEnvironment: the side the game runs on (one JVM holds server and client, as single-player).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the loader before mods are constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
