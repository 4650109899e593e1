// Stand-in for Tensura's TensuraRaceTags: the host's race tag keys.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraRaceTags {
    public static final TagKey<ManasRace> SPIRITUAL = tag("spiritual");
    public static final TagKey<ManasRace> DAEMON = tag("daemon");
    public static final TagKey<ManasRace> SLIME = tag("slime");
    public static final TagKey<ManasRace> HUMAN_LIKE = tag("human_like");
    public static final TagKey<ManasRace> DIVINE = tag("divine");
    public static final TagKey<ManasRace> UNDEAD = tag("undead");

    private TensuraRaceTags() {
    }

    private static TagKey<ManasRace> tag(String name) {
        return TagKey.create(RaceRegistry.KEY, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
