// Stand-in for Minecraft's Biome: a data-driven biome entry (registered under Registries.BIOME).
package net.minecraft.world.level.biome;

public class Biome {
}
