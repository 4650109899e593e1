// Stand-in for Minecraft's Criterion: one condition of an advancement, with its trigger's settings.
package net.minecraft.advancements;

public record Criterion<T>(T triggerInstance) {
}
