/*
 * Defines the four Shadow race stages as config presets, each built by the positional stage()
 * factory, plus a one-time migration for files whose supporting stats are all zero.
 * normalizeLegacyStats checks whether every stage lacks maxSpiritualHealth, attackSpeed,
 * knockbackResistance and swimSpeed, and only then writes the same values the field defaults use.
 * A per-instance flag, checked under synchronized, limits that check to one run per instance.
 * Stage extends Tensura's RaceConfig.Default and exposes most of its fields through getters.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

@SyncToClient
public final class ShadowRaceConfig extends ManasConfig {
    /**
     * Arguments are positional: aura min/max, magicule min/max, maxHealth, maxSpiritualHealth,
     * attack, attackSpeed, knockbackResistance, movementSpeed, swimSpeed, darkSpiritMultiplier,
     * epRequirement; here that gives a -4 health and -0.4 attack penalty and no EP requirement.
     */
    public Stage Shadow = stage(100.0D, 250.0D, 800.0D, 1_400.0D, -4.0D, 20.0D, -0.4D, -0.1D, 0.0D, -0.01D, 0.0D, 2.0D, 0.0D);
    public Stage Shadowwalker = stage(70_000.0D, 90_000.0D, 60_000.0D, 90_000.0D, 60.0D, 200.0D, 0.75D, 0.1D, 0.2D, 0.02D, 0.1D, 2.5D, 100_000.0D);
    public Stage Voidwalker = stage(350_000.0D, 450_000.0D, 500_000.0D, 650_000.0D, 400.0D, 3_040.0D, 2.0D, 0.4D, 0.5D, 0.04D, 0.4D, 3.5D, 400_000.0D);
    /**
     * This is the highest stage; its EP requirement of 2,000,000 is five times Voidwalker's
     * 400,000.
     */
    public Stage ErebusIncarnate = stage(1_000_000.0D, 1_000_000.0D, 1_500_000.0D, 1_500_000.0D, 1_050.0D, 6_606.0D, 4.0D, 0.7D, 0.8D, 0.07D, 0.8D, 5.0D, 2_000_000.0D);

    /**
     * Starts false on every new instance, so a freshly created config is examined once even if an
     * earlier instance already was.
     */
    private transient boolean legacyStatsNormalized;

    @Override
    public String getFileName() {
        return "troverhaul/race/shadow_race";
    }

    /**
     * The flag is set before the check, so a config whose stats are already non-zero is never
     * re-examined, and a later call after the values are zeroed does nothing.
     */
    public synchronized void normalizeLegacyStats() {
        if (this.legacyStatsNormalized) {
            return;
        }
        this.legacyStatsNormalized = true;

        // If any single stat on any stage is non-zero, all four stages are left as they are, so
        // partially customized files are not overwritten.
        if (!hasLegacySupportingStats()) {
            return;
        }

        // Each call repeats the defaults from the matching field initializer, such as Shadow's 20
        // spiritual health and -0.1 attack speed, so a migrated file matches a fresh one for these
        // four stats.
        applySupportingStats(this.Shadow, 20.0D, -0.1D, 0.0D, 0.0D);
        applySupportingStats(this.Shadowwalker, 200.0D, 0.1D, 0.2D, 0.1D);
        applySupportingStats(this.Voidwalker, 3_040.0D, 0.4D, 0.5D, 0.4D);
        applySupportingStats(this.ErebusIncarnate, 6_606.0D, 0.7D, 0.8D, 0.8D);
    }

    private boolean hasLegacySupportingStats() {
        // True only when all sixteen values, four stats on each of four stages, are exactly zero.
        return hasNoSupportingStats(this.Shadow)
                && hasNoSupportingStats(this.Shadowwalker)
                && hasNoSupportingStats(this.Voidwalker)
                && hasNoSupportingStats(this.ErebusIncarnate);
    }

    private static boolean hasNoSupportingStats(Stage stage) {
        // Uses exact ==, so -0.0 also counts as zero while a tiny value such as 0.0001 does not.
        return stage.maxSpiritualHealth == 0.0D
                && stage.attackSpeed == 0.0D
                && stage.knockbackResistance == 0.0D
                && stage.swimSpeed == 0.0D;
    }

    private static void applySupportingStats(Stage stage,
                                             double maxSpiritualHealth,
                                             double attackSpeed,
                                             double knockbackResistance,
                                             double swimSpeed) {
        stage.maxSpiritualHealth = maxSpiritualHealth;
        stage.attackSpeed = attackSpeed;
        stage.knockbackResistance = knockbackResistance;
        stage.swimSpeed = swimSpeed;
    }

    private static Stage stage(double minAura,
                               double maxAura,
                               double minMagicule,
                               double maxMagicule,
                               double maxHealth,
                               double maxSpiritualHealth,
                               double attack,
                               double attackSpeed,
                               double knockbackResistance,
                               double movementSpeed,
                               double swimSpeed,
                               double darkSpiritMultiplier,
                               double epRequirement) {
        // size is not a parameter, so it keeps its 0.0 default, while darkSpiritMultiplier
        // replaces the field's 1.0 default with the passed value.
        Stage stage = new Stage();
        stage.minAura = minAura;
        stage.maxAura = maxAura;
        stage.minMagicule = minMagicule;
        stage.maxMagicule = maxMagicule;
        stage.maxHealth = maxHealth;
        stage.maxSpiritualHealth = maxSpiritualHealth;
        stage.attack = attack;
        stage.attackSpeed = attackSpeed;
        stage.knockbackResistance = knockbackResistance;
        stage.movementSpeed = movementSpeed;
        stage.swimSpeed = swimSpeed;
        stage.darkSpiritMultiplier = darkSpiritMultiplier;
        stage.epRequirement = epRequirement;
        return stage;
    }

    /**
     * Adds the Shadow-specific fields to RaceConfig.Default; the getters cover every field except
     * epRequirement and darkSpiritMultiplier.
     */
    public static final class Stage extends RaceConfig.Default {
        @Comment("Minimum starting aura for this Shadow race stage.")
        public double minAura;

        @Comment("Maximum starting aura for this Shadow race stage.")
        public double maxAura;

        @Comment("Minimum starting magicules for this Shadow race stage.")
        public double minMagicule;

        @Comment("Maximum starting magicules for this Shadow race stage.")
        public double maxMagicule;

        @Comment("Additive player scale modifier.")
        public double size;

        @Comment("Additive maximum health modifier.")
        public double maxHealth;

        @Comment("Additive maximum spiritual health modifier.")
        public double maxSpiritualHealth;

        @Comment("Additive attack damage modifier.")
        public double attack;

        @Comment("Additive attack speed modifier.")
        public double attackSpeed;

        @Comment("Additive knockback resistance modifier.")
        public double knockbackResistance;

        @Comment("Additive movement speed modifier.")
        public double movementSpeed;

        @Comment("Additive swimming speed multiplier.")
        public double swimSpeed;

        @Comment("Maximum EP required to evolve into this stage.")
        public double epRequirement;

        @Comment("Multiplier for the chance to obtain Darkness elemental spirits.")
        public double darkSpiritMultiplier = 1.0D;

        public double getMinAura() {
            return this.minAura;
        }

        public double getMaxAura() {
            return this.maxAura;
        }

        public double getMinMagicule() {
            return this.minMagicule;
        }

        public double getMaxMagicule() {
            return this.maxMagicule;
        }

        public double getSize() {
            return this.size;
        }

        public double getMaxHealth() {
            return this.maxHealth;
        }

        public double getMaxSpiritualHealth() {
            return this.maxSpiritualHealth;
        }

        public double getAttack() {
            return this.attack;
        }

        public double getAttackSpeed() {
            return this.attackSpeed;
        }

        public double getKnockbackResistance() {
            return this.knockbackResistance;
        }

        public double getMovementSpeed() {
            return this.movementSpeed;
        }

        public double getSwimSpeed() {
            return this.swimSpeed;
        }
    }
}
