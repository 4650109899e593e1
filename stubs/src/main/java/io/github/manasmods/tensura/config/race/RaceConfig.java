// Stand-in for Tensura's RaceConfig: the per-race stat defaults a race hands to the host's race logic.
package io.github.manasmods.tensura.config.race;

public final class RaceConfig {
    private RaceConfig() {
    }

    /** A race's starting pools and additive stat modifiers; a race's config overrides the getters. */
    public static class Default {
        public double getMinAura() {
            return 0.0D;
        }

        public double getMaxAura() {
            return 0.0D;
        }

        public double getMinMagicule() {
            return 0.0D;
        }

        public double getMaxMagicule() {
            return 0.0D;
        }

        public double getSize() {
            return 0.0D;
        }

        public double getMaxHealth() {
            return 0.0D;
        }

        public double getMaxSpiritualHealth() {
            return 0.0D;
        }

        public double getAttack() {
            return 0.0D;
        }

        public double getAttackSpeed() {
            return 0.0D;
        }

        public double getKnockbackResistance() {
            return 0.0D;
        }

        public double getMovementSpeed() {
            return 0.0D;
        }

        public double getSwimSpeed() {
            return 0.0D;
        }
    }
}
