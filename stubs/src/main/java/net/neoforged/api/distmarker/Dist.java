// Stand-in for NeoForge's Dist: which physical side (client or dedicated server) is running.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
