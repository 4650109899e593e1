// Stand-in for Minecraft's ServerAdvancementManager: the server's loaded advancements by id.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** The advancement with the id, or null when none is loaded. */
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    /** Adds a loaded advancement (what reading the data packs' advancements does). */
    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }
}
