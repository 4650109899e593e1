// Stand-in for Tensura's ExtraSkillConfig: the values of the host's extra skills this mod reads.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;

public class ExtraSkillConfig extends ManasConfig {
    public ThoughtAcceleration ThoughtAcceleration = new ThoughtAcceleration();
    public UniversalPerception UniversalPerception = new UniversalPerception();
    public WindManipulation WindManipulation = new WindManipulation();
    public WeatherManipulation WeatherManipulation = new WeatherManipulation();

    @Override
    public String getFileName() {
        return "tensura/ability/extra_skill";
    }

    public static class ThoughtAcceleration {
        public double movementSpeed = 0.02D;
        public double movementSpeedMastered = 0.04D;
        public double attackSpeed = 1.0D;
        public double attackSpeedMastered = 2.0D;
        public double chantSpeed = 0.5D;
        public double dodgeInvulnerability = 10.0D;
    }

    public static class UniversalPerception {
        public double magiculeCost = 10.0D;
        public double presenceSense = 1.0D;
        public double presenceRadius = 30.0D;
        public double heatRadius = 30.0D;
    }

    public static class WindManipulation {
        public double magiculeCostBall = 100.0D;
        public double magiculeCostBreath = 50.0D;
        public float ballDamage = 10.0F;
        public float breathDamage = 4.0F;
        public float breathDamageMastered = 8.0F;
        public double dominationBoost = 1.5D;
    }

    public static class WeatherManipulation {
        public double magiculeCostDomination = 5000.0D;
        public int cooldownDomination = 60;
        public int cooldownDominationMastered = 30;
    }
}
