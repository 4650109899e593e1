/*
 * Holds one deity's settings read from a datapack JSON object. Every missing field gets a default,
 * every number is clamped to zero or above, and allowsTier compares a tier case-insensitively with
 * the lowercased allowed list.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

public record HolyDeityDefinition(ResourceLocation id, boolean enabled, String name,
                                  ResourceLocation icon, double authority, double graceCapacity,
                                  double graceRegeneration, double faithGainMultiplier,
                                  List<String> allowedSpellTiers) {
    public static HolyDeityDefinition fromJson(ResourceLocation id, JsonObject json) {
        // Example: the id path "sun_god" gives the fallback name "sun god".
        String fallbackName = id.getPath().replace('_', ' ');
        ResourceLocation icon = ResourceLocation.tryParse(GsonHelper.getAsString(json, "icon",
                id.getNamespace() + ":textures/gui/holy_deity/" + id.getPath() + ".png"));
        // An icon string that does not parse falls back to the same default texture path as a
        // missing one.
        if (icon == null) icon = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/gui/holy_deity/" + id.getPath() + ".png");
        // A missing allowed_spell_tiers array allows the four standard tiers; listed entries are
        // lowercased so allowsTier can match them case-insensitively.
        List<String> tiers = GsonHelper.getAsJsonArray(json, "allowed_spell_tiers", null) == null
                ? List.of("basic", "advanced", "miracle", "sanctuary")
                : GsonHelper.getAsJsonArray(json, "allowed_spell_tiers").asList().stream()
                .map(e -> e.getAsString().toLowerCase(Locale.ROOT)).toList();
        // Negative numbers are clamped, so an authority of -2 is stored as 0.
        return new HolyDeityDefinition(id,
                GsonHelper.getAsBoolean(json, "enabled", true),
                GsonHelper.getAsString(json, "name", fallbackName),
                icon,
                Math.max(0.0, GsonHelper.getAsDouble(json, "authority", 1.0)),
                Math.max(0.0, GsonHelper.getAsDouble(json, "grace_capacity", 10_000_000.0)),
                Math.max(0.0, GsonHelper.getAsDouble(json, "grace_regeneration", 50_000.0)),
                Math.max(0.0, GsonHelper.getAsDouble(json, "faith_gain_multiplier", 1.0)),
                List.copyOf(tiers));
    }

    /**
     * A null tier is never allowed.
     */
    public boolean allowsTier(String tier) {
        return tier != null && allowedSpellTiers.contains(tier.toLowerCase(Locale.ROOT));
    }
}
