// Stand-in for Minecraft's Advancement: an advancement's named criteria.
package net.minecraft.advancements;

import java.util.Map;

public record Advancement(Map<String, Criterion<?>> criteria) {
}
