// Stand-in for Minecraft's ResourceManager: finds the data files of the loaded packs by path.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /**
     * Every file under data/&lt;namespace&gt;/&lt;path&gt;/ (recursively) whose id passes the filter, keyed
     * by namespace:path/rest, in id order.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
