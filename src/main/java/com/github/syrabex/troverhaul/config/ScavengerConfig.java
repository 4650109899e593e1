/*
 * Holds tunable numbers for the Scavenger skill: a Unique Skill copy chance that climbs with
 * failed attempts, is capped and decays over time, the MP/AP taken from kills, and limits on the
 * EP gained from consuming items.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public final class ScavengerConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "troverhaul/scavenger";
    }

    @Comment("Base chance for mastered Scavenger to copy one Unique Skill from a killed target.")
    public double uniqueChanceBase = 0.10D;

    @Comment("Chance added after each eligible failed Unique Skill copy attempt against the same mob type or same player UUID.")
    public double uniqueChanceIncrease = 0.10D;

    @Comment("Maximum Unique Skill copy chance after repeated failures.")
    public double uniqueChanceMax = 0.70D;

    @Comment("When true, the unique chance failure counter resets after a successful Unique Skill copy.")
    public boolean uniqueChanceResetOnSuccess = true;

    @Comment("Ticks without a qualifying kill before Unique-copy failure buildup decays. Default is 20 minutes.")
    public int uniqueChanceDecayIntervalTicks = 24_000;

    @Comment("Failure-count steps removed each decay interval. With the default 10% chance increase, 1 step removes 10 percentage points.")
    public int uniqueChanceDecayFailures = 1;

    @Comment("Fraction of a killed target's max MP/AP consumed into Infinity Eater.")
    public double killEnergyRatio = 0.05D;

    @Comment("Maximum MP or AP gained from one kill-consumption reward.")
    public double killEnergyMax = 5_000.0D;

    @Comment("Fraction of kill-consumed MP/AP restored to the user's current MP/AP. The full amount still enters Infinity Eater reserve.")
    public double killCurrentRestoreRatio = 0.50D;

    @Comment("Maximum EP value one consumed item can provide before reserve/stat splitting.")
    public double maxToolConsumptionEp = 10_000.0D;

    @Comment("Maximum total item EP value Scavenger can consume per player per minute.")
    public double maxToolConsumptionEpPerMinute = 25_000.0D;
}
