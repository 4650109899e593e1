/*
 * Holds the thresholds for the Mirror Convergence trials that grant Paranoia, Portfolio and
 * Megalomania, the maximum EP needed to converge into Rex, the trial travel cooldown, and progress
 * reset. Values are saved under troverhaul/mirror_convergence and marked to sync to clients.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public final class MirrorConvergenceConfig extends ManasConfig {
    @Comment("Personal reflections that must be defeated to acquire Paranoia through Mirror Convergence.")
    public int paranoiaReflectionVictories = 3;
    /**
     * Each successive reflection adds 0.35, so the third reflection's multiplier is 0.70 above the
     * first one's.
     */
    @Comment("Extra stat multiplier added to each successive personal reflection.")
    public double paranoiaReflectionStrengthStep = 0.35d;
    @Comment("Distinct non-player entity types that must be defeated to acquire Portfolio through Mirror Convergence.")
    public int portfolioDistinctEntityTypes = 30;
    /**
     * An entity type needs at least 1000 maximum EP to count as an ordinary target, and 250000 or
     * more to count as high-EP.
     */
    @Comment("Minimum max EP for an ordinary entity type to count toward the Portfolio trial.")
    public double portfolioMinimumTargetEp = 1_000d;
    @Comment("Distinct boss or high-EP entity types that must be defeated to acquire Portfolio through Mirror Convergence.")
    public int portfolioBossEntityTypes = 5;
    @Comment("An entity at or above this max EP counts as a high-EP Portfolio trial target.")
    public double portfolioHighEpThreshold = 250_000d;
    /**
     * 60 * 60 is 3600 seconds, one hour of active time.
     */
    @Comment("Active seconds that must be spent in Mirror World to acquire Megalomania through Mirror Convergence.")
    public int megalomaniaMirrorWorldSeconds = 60 * 60;
    @Comment("Hostile entities that must be personally defeated in Mirror World to acquire Megalomania through Mirror Convergence.")
    public int megalomaniaMirrorWorldKills = 250;
    /**
     * 1750000 maximum EP, checked only once the mirror prerequisites are mastered.
     */
    @Comment("Maximum EP required before mastered mirror prerequisites can converge into Rex.")
    public double rexRequiredEp = 1_750_000d;
    @Comment("Seconds between uses of the trial-only Mirror World travel command.")
    public int trialTravelCooldownSeconds = 10;
    /**
     * False by default, so unfinished progress is kept after every qualifying mirror skill is
     * lost.
     */
    @Comment("When true, all unfinished convergence progress is removed after the player loses every qualifying mirror skill.")
    public boolean resetProgressWithoutMirrorSkill = false;

    @Override
    public String getFileName() {
        return "troverhaul/mirror_convergence";
    }
}
