/*
 * Checks three rules that need no world. A deity definition is read from JSON, with defaults
 * filled in and bad values corrected. A deity id, with or without a namespace, is resolved once
 * the shared loader has started. Fixed thresholds decide which faith rank a faith value reaches.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** Rules the holy jobs rest on: deity definitions from data packs, the deity lookup, faith ranks. */
class HolyRulesTest {
    private static final ResourceLocation OLD_SUN = ResourceLocation.fromNamespaceAndPath("troverhaul", "old_sun");

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void missingFieldsTakeDefaultsAndGivenOnesAreCleaned() {
        // With an empty object, the name comes from the id path with the underscore turned into a
        // space, and the icon path is built from that path: old_sun gives "old sun" and
        // textures/gui/holy_deity/old_sun.png.
        HolyDeityDefinition bare = HolyDeityDefinition.fromJson(OLD_SUN, json("{}"));
        assertTrue(bare.enabled());
        assertEquals("old sun", bare.name());
        assertEquals(ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/gui/holy_deity/old_sun.png"), bare.icon());
        assertEquals(1.0D, bare.authority());
        assertEquals(10_000_000.0D, bare.graceCapacity());
        assertEquals(List.of("basic", "advanced", "miracle", "sanctuary"), bare.allowedSpellTiers());

        // An icon string that is not a valid resource id falls back to the default icon, and a
        // negative authority is raised to 0. Tiers match without regard to case, so a stored
        // "BASIC" allows "Basic" but still not "advanced".
        HolyDeityDefinition given = HolyDeityDefinition.fromJson(OLD_SUN, json(
                "{\"enabled\": false, \"icon\": \"Not An Id!\", \"authority\": -2.5, \"allowed_spell_tiers\": [\"BASIC\"]}"));
        assertFalse(given.enabled());
        assertEquals(bare.icon(), given.icon());
        assertEquals(0.0D, given.authority());
        assertTrue(given.allowsTier("Basic"));
        assertFalse(given.allowsTier("advanced"));
    }

    @Test
    void resolveFallsBackToTheModsNamespaceOnlyForBareIds() {
        // resolve is only checked after the shared loader has started, by which point luminous
        // must be known.
        StandInLoader.startShared();
        ResourceLocation luminous = ResourceLocation.fromNamespaceAndPath("troverhaul", "luminous");
        assertEquals(luminous, HolyDeityRegistry.resolve("luminous").orElseThrow().id());
        assertEquals(luminous, HolyDeityRegistry.resolve("troverhaul:luminous").orElseThrow().id());
        // An explicit namespace is kept, so minecraft:luminous does not fall back to troverhaul,
        // and a blank id resolves to nothing.
        assertTrue(HolyDeityRegistry.resolve("minecraft:luminous").isEmpty());
        assertTrue(HolyDeityRegistry.resolve(" ").isEmpty());
    }

    @Test
    void faithRanksClimbAtEachThreshold() {
        // Reaching a threshold exactly already gives that rank: 10 is BELIEVER and 1,000 is
        // CONSECRATED, while 999 stays DEVOUT, below the 1,000 step.
        int[] thresholds = {10, 100, 1_000, 10_000};
        assertEquals(HolyFaithRank.DECLARED, HolyFaithRank.fromFaith(9, thresholds));
        assertEquals(HolyFaithRank.BELIEVER, HolyFaithRank.fromFaith(10, thresholds));
        assertEquals(HolyFaithRank.DEVOUT, HolyFaithRank.fromFaith(999, thresholds));
        assertEquals(HolyFaithRank.CONSECRATED, HolyFaithRank.fromFaith(1_000, thresholds));
        assertEquals(HolyFaithRank.APOSTLE, HolyFaithRank.fromFaith(Integer.MAX_VALUE, thresholds));
        // A three-entry table of zeros is not used as thresholds, so even the largest faith stays
        // DECLARED.
        assertEquals(HolyFaithRank.DECLARED, HolyFaithRank.fromFaith(Integer.MAX_VALUE, new int[]{0, 0, 0}));
    }
}
