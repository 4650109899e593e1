// Stand-in for Minecraft's Structure: a data-driven structure entry (registered under Registries.STRUCTURE).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
