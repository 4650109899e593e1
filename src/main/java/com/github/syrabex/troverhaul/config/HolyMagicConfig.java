/*
 * Holds the tuning numbers for Holy Magic: faith thresholds for each rank, prayer gain and
 * cooldown, Patron Ascension, Grace capacity and regeneration, network chant reduction, and
 * per-spell magicule and Grace costs. Values are saved under troverhaul/holy_magic and marked to
 * sync to clients. Cost lists are positional: each index belongs to the spell named at that
 * position in its description, and the magicule and Grace lists of a tier follow the same order.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public final class HolyMagicConfig extends ManasConfig {
    @Comment("Minimum maximum EP required to complete Patron Ascension.")
    public double patronMinimumEp = 10000000;
    @Comment("Current magicules consumed by Patron Ascension.")
    public double patronAscensionMagiculeCost = 1000000;
    /**
     * The default thresholds climb 1000, 5000, 20000, 50000 in the order Believer, Devout,
     * Consecrated, Apostle.
     */
    @Comment("Faith required to become a Believer and activate the soul channel.")
    public int believerFaith = 1000;
    @Comment("Faith required to become Devout.")
    public int devoutFaith = 5000;
    @Comment("Faith required to become Consecrated.")
    public int consecratedFaith = 20000;
    @Comment("Faith required to become an Apostle.")
    public int apostleFaith = 50000;
    /**
     * The default is written as a fraction rather than as a whole percent: taken as one tenth,
     * 5000 faith would leave 500.
     */
    @Comment("Percentage of faith retained when voluntarily changing deities.")
    public double deityChangeFaithRetention = 0.10d;
    /**
     * At the defaults, ten valid prayers of 100 faith each reach the 1000 Believer threshold, with
     * at least 600 seconds between faith-granting prayers.
     */
    @Comment("Faith gained by a valid prayer.")
    public int prayerFaithGain = 100;
    @Comment("Whether the first successful prayer immediately grants enough faith to become a Believer and unlock basic Holy Magic.")
    public boolean firstPrayerUnlocksHolyMagic = true;
    @Comment("Seconds between prayers that can grant faith.")
    public int prayerCooldownSeconds = 600;
    /**
     * At 0.25 per maximum magicule, 100000 maximum magicules give 25000 Grace capacity from this
     * term.
     */
    @Comment("Player patron Grace capacity gained per maximum magicule.")
    public double gracePerMaximumMagicule = 0.25d;
    @Comment("Player patron Grace capacity gained per maximum EP.")
    public double gracePerMaximumEp = 0.05d;
    /**
     * Written as a fraction, 0.001 of a 75000 Grace maximum is 75 Grace each second.
     */
    @Comment("Percentage of maximum Grace regenerated each second.")
    public double graceRegenerationPercentPerSecond = 0.001d;
    @Comment("Scale applied to the square root of all follower computation.")
    public double networkComputationScale = 10.0d;
    @Comment("Maximum fractional chant-time reduction supplied by network computation.")
    public double maximumNetworkChantReduction = 0.80d;
    @Comment("Maximum number of player-patron links permitted below a system deity.")
    public int maximumPatronHierarchyDepth = 8;
    /**
     * Five entries, one for each listed spell in order; index 4 is Holy Ward at 1200 magicules.
     */
    @Comment("Magicule costs for Healing, Recovery, Turn Undead, Purification, and Holy Ward.")
    public List<Double> lesserMagiculeCosts = List.of(500d, 750d, 1000d, 1000d, 1200d);
    @Comment("Grace costs for Healing, Recovery, Turn Undead, Purification, and Holy Ward.")
    public List<Double> lesserGraceCosts = List.of(250d, 400d, 600d, 600d, 700d);
    /**
     * Index 1 is Holy Cannon, whose entry is a per-second cost according to its description.
     */
    @Comment("Magicule costs for Holy Bell, Holy Cannon per second, High Heal, and Regeneration.")
    public List<Double> mediumMagiculeCosts = List.of(2500d, 400d, 4000d, 5000d);
    @Comment("Grace costs for Holy Bell, Holy Cannon per second, High Heal, and Regeneration.")
    public List<Double> mediumGraceCosts = List.of(1500d, 250d, 2500d, 3000d);
    @Comment("Magicule costs for Holy Field, Holy Rays, and Great High Heal.")
    public List<Double> greaterMagiculeCosts = List.of(12000d, 15000d, 18000d);
    @Comment("Grace costs for Holy Field, Holy Rays, and Great High Heal.")
    public List<Double> greaterGraceCosts = List.of(8000d, 10000d, 12000d);
    @Comment("Magicule costs for Disintegration and Holy Ark.")
    public List<Double> miracleMagiculeCosts = List.of(100000d, 75000d);
    @Comment("Grace costs for Disintegration and Holy Ark.")
    public List<Double> miracleGraceCosts = List.of(100000d, 75000d);
    @Comment("Holy Field lifetime in seconds.")
    public int holyFieldDurationSeconds = 20;
    /**
     * Two-entry list: index 0 is the base value and index 1 is the mastered value, as in
     * holyRayCounts below.
     */
    @Comment("Holy Ark damage per second to holy-vulnerable targets, base and mastered.")
    public List<Double> holyArkDamage = List.of(100d, 300d);
    @Comment("Number of rays fired by Holy Rays, base and mastered.")
    public List<Integer> holyRayCounts = List.of(12, 20);

    @Override
    public String getFileName() {
        return "troverhaul/holy_magic";
    }
}
