// Stand-in for ManasCore's RaceRegistry: the shared race registrar and the race tags read from data.
package io.github.manasmods.manascore.race.impl;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.RegistrarManager;
import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class RaceRegistry {
    public static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    public static final Registrar<ManasRace> RACES = RegistrarManager.get(KEY);

    /** Race tag id to the race ids listed in it (filled from data/&lt;ns&gt;/tags/manascore/races). */
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    private RaceRegistry() {
    }

    /** Adds race ids to a tag, as a tag file's "values" list does. */
    public static void bindTag(ResourceLocation tag, Collection<ResourceLocation> races) {
        TAGS.computeIfAbsent(tag, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>())).addAll(races);
    }

    public static boolean isInTag(TagKey<ManasRace> tag, ResourceLocation raceId) {
        Set<ResourceLocation> members = TAGS.get(tag.location());
        return members != null && members.contains(raceId);
    }
}
