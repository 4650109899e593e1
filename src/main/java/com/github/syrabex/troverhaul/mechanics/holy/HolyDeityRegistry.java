/*
 * Keeps the current deity definitions, loaded from JSON files under holy_deities in the data
 * resources. The reload listener parses files on the preparation executor, waits at the barrier,
 * then installs the result on the reload executor; reload() does the same steps synchronously. The
 * field is replaced whole and never mutated, so a reader sees either the old map or the new one.
 * get, resolve and all read that field.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import com.github.syrabex.troverhaul.Troverhaul;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

@EventBusSubscriber(modid = "troverhaul")
public final class HolyDeityRegistry {
    /**
     * Empty until the first reload; volatile so the swap made on the reload executor is seen by
     * other threads.
     */
    private static volatile Map<ResourceLocation, HolyDeityDefinition> definitions = Map.of();

    private HolyDeityRegistry() { }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener((barrier, resources, preparationProfiler, reloadProfiler, preparationExecutor, reloadExecutor) ->
                CompletableFuture.supplyAsync(() -> load(resources), preparationExecutor)
                        .thenCompose(barrier::wait)
                        .thenAcceptAsync(HolyDeityRegistry::apply, reloadExecutor));
    }

    public static void reload(ResourceManager resources) {
        apply(load(resources));
    }

    private static Map<ResourceLocation, HolyDeityDefinition> load(ResourceManager resources) {
        Map<ResourceLocation, HolyDeityDefinition> loaded = new LinkedHashMap<>();
        // Example: mymod:holy_deities/sun.json becomes the deity mymod:sun; subfolders stay in the
        // path.
        resources.listResources("holy_deities", id -> id.getPath().endsWith(".json")).forEach((fileId, resource) -> {
            String path = fileId.getPath();
            String deityPath = path.substring("holy_deities/".length(), path.length() - ".json".length());
            ResourceLocation deityId = ResourceLocation.fromNamespaceAndPath(fileId.getNamespace(), deityPath);
            // A file that cannot be read or parsed is logged and skipped, while the other files
            // still load.
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                loaded.put(deityId, HolyDeityDefinition.fromJson(deityId, json));
            } catch (Exception exception) {
                Troverhaul.LOGGER.error("Failed to load Holy deity {} from {}", deityId, fileId, exception);
            }
        });
        // Map.copyOf does not keep the LinkedHashMap's insertion order, so all() iterates in an
        // unspecified order.
        return Map.copyOf(loaded);
    }

    private static void apply(Map<ResourceLocation, HolyDeityDefinition> loaded) {
        definitions = loaded;
        Troverhaul.LOGGER.info("Loaded {} Holy deity definitions", definitions.size());
    }

    public static Optional<HolyDeityDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    /**
     * Example: "sun" first parses as minecraft:sun; if that id is not loaded, it falls back to
     * troverhaul:sun. An id with an explicit namespace that is not loaded returns empty with no
     * fallback.
     */
    public static Optional<HolyDeityDefinition> resolve(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        HolyDeityDefinition exact = parsed == null ? null : definitions.get(parsed);
        if (exact != null) return Optional.of(exact);
        if (id.indexOf(':') >= 0) return Optional.empty();
        // Bare ids without a namespace fall back to this mod's namespace
        ResourceLocation defaultId = ResourceLocation.tryParse("troverhaul:" + id);
        return Optional.ofNullable(defaultId == null ? null : definitions.get(defaultId));
    }

    /**
     * Returns the values of the map current at call time; a later reload installs a new map and
     * does not change the returned collection.
     */
    public static Collection<HolyDeityDefinition> all() { return definitions.values(); }
}
