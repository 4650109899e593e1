// Stand-in for Minecraft's PlayerAdvancements: the criteria one player has completed, per advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> completed = new HashMap<>();

    /** Marks the criterion done; true when it was not done before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Only records the criterion, while Minecraft's award also grants rewards once the
        // advancement is done.
        if (!advancement.value().criteria().containsKey(criterion)) {
            return false;
        }
        return completed.computeIfAbsent(advancement.id(), id -> new HashSet<>()).add(criterion);
    }
}
