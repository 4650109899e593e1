/*
 * Holds the toggles and tuning numbers for magicule density: exposure, contamination and deficit
 * for entities, leakage from high-magicule beings, suppression drain, biome and cave-surface
 * pressure pockets, ambient regeneration, and kill-credit memory. Values are saved under
 * troverhaul/magicule_density, and unlike most configs here the class is not marked to sync to
 * clients. According to the first field's description, exposure only takes effect while the
 * troverhaulExperimentalMagiculeDensity gamerule is also on.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public final class MagiculeDensityConfig extends ManasConfig {
    @Comment("Experimental sub-toggle for magicule exposure, entity contamination, deficit, and symptoms. The troverhaulExperimentalMagiculeDensity gamerule must also be enabled.")
    public boolean enableMagiculeExposure = true;
    @Comment("When true, monsters and spiritual beings can suffer deficit in magically dead or purified areas.")
    public boolean enableMonsterStarvation = true;
    @Comment("When true, villagers can build exposure from high magicule density. Damage is still slowed by profile tuning.")
    public boolean enableVillagerExposure = true;
    @Comment("When true, ordinary animals can build exposure from high magicule density.")
    public boolean enableAnimalExposure = true;
    @Comment("When true, high-current-magicule beings build Troverhaul biome/cave-surface environmental pressure.")
    public boolean enableChunkContamination = true;
    @Comment("Documents that aura logic remains separate from magicule density logic.")
    public boolean auraSystemSeparate = true;
    @Comment("Current magicules required before a being leaks meaningful magicules into the environment.")
    public double magiculeLeakThreshold = 250000d;
    /**
     * The drain is rated per billion and the count is capped at one billion, so at the default
     * rate 1e9 suppressed magicules drain 1 SHP per second and 500 million drain 0.5.
     */
    @Comment("Maximum suppressed magicules counted for SHP drain.")
    public double maximumSuppressedMagiculesCounted = 1_000_000_000d;
    @Comment("SHP drained per second per one billion suppressed magicules.")
    public double suppressionDrainPerBillion = 1d;
    /**
     * These are percents, not fractions: 1 lets one hundredth of the leakage escape, and 25 lets a
     * quarter escape.
     */
    @Comment("Percent of magicule leakage that still escapes during current suppression.")
    public double suppressionLeakPercent = 1d;
    @Comment("Percent of magicule leakage that still escapes during basic suppression when the entity lacks control/sense skills.")
    public double basicSuppressionLeakPercent = 25d;
    /**
     * At 0.75, the 1 SHP per second drain at the cap becomes 0.75 under controlled suppression.
     */
    @Comment("SHP drain multiplier for controlled suppression.")
    public double controlledSuppressionDrainMultiplier = 0.75d;
    @Comment("Multiplier for periodic exposure and deficit damage.")
    public double exposureDamageMultiplier = 1d;
    @Comment("Multiplier for entity contamination/load/deficit decay.")
    public double contaminationDecayRate = 1d;
    @Comment("Hard cap for direct chunk magicules added by admin contamination commands and legacy cleanup.")
    public double maxChunkContamination = 1_000_000d;
    @Comment("Hard cap for Troverhaul biome/cave-surface pressure density.")
    public double maxBiomePressure = 250d;
    /**
     * With 32-block cells and a 192-block falloff radius, a pocket's pressure fades out over six
     * cell widths.
     */
    @Comment("Horizontal block size used to merge nearby leakage into one biome/cave-surface pressure pocket.")
    public int biomePressureCellSize = 32;
    @Comment("Horizontal distance in blocks over which biome/cave-surface pressure fades out from each pressure pocket.")
    public double biomePressureFalloffRadius = 192d;
    /**
     * The decay is a fixed density per second, so pressure at the 250 cap takes about 714 seconds
     * to reach zero with no new leakage.
     */
    @Comment("Biome/cave-surface pressure density lost per second without new leakage.")
    public double biomePressureDecayPerSecond = 0.35d;
    @Comment("How quickly current biome/cave-surface pressure approaches its target each second.")
    public double biomePressureApproachRate = 0.20d;
    @Comment("Percent of leakage pressure that bleeds between surface and cave contexts of the same biome.")
    public double biomePressureCrossLayerBleedPercent = 5d;
    /**
     * Example: at density 20 with threshold 12, the 8 points above it give 16 magicules per
     * second, and the 0.001 ratio then caps a being with 10000 maximum magicules at 10 per second.
     */
    @Comment("Ambient density required before Troverhaul adds extra current magicule regeneration.")
    public double ambientMagiculeRegenDensityThreshold = 12d;
    @Comment("Current magicules restored per second for each ambient density point above the regen threshold.")
    public double ambientMagiculeRegenPerDensity = 2d;
    @Comment("Maximum fraction of max magicules Troverhaul ambient regen can restore per second.")
    public double ambientMagiculeRegenMaxRatio = 0.001d;
    @Comment("Ambient magicule regen multiplier for beings that do not naturally metabolize magicules.")
    public double ambientMagiculeRegenNonMetabolizerMultiplier = 0.25d;
    /**
     * At 1000 magicules per point, 5000 current magicules cover a 5-point shortfall, and the
     * 10-per-point drain takes 50 magicules per second from that reserve meanwhile.
     */
    @Comment("Current magicules counted as one density point of personal reserve against magicule deficit.")
    public double selfMagiculeDeficitBufferScale = 1000d;
    @Comment("Current magicules drained per second for each missing ambient density point while reserve prevents deficit.")
    public double selfMagiculeDeficitDrainPerDensity = 10d;
    @Comment("Seconds that magicule exposure damage can remember a pressure source for kill credit.")
    public double magiculeKillCreditMemorySeconds = 30d;
    /**
     * The default of 1 leaves values unchanged.
     */
    @Comment("Multiplier applied when future safe-zone protection is detected. Lower values are safer.")
    public double safeZoneProtectionMultiplier = 1d;

    @Override
    public String getFileName() {
        return "troverhaul/magicule_density";
    }
}
