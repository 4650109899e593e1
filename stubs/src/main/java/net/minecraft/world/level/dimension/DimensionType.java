// Stand-in for Minecraft's DimensionType: a data-driven dimension type's build limits (registered under Registries.DIMENSION_TYPE).
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
