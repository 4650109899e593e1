// Stand-in for Tensura's base skill config: how often held or toggled skills earn mastery.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;

public class SkillConfig extends ManasConfig {
    public Mastery Mastery = new Mastery();

    @Override
    public String getFileName() {
        return "tensura/ability/skill";
    }

    public static class Mastery {
        /** Ticks of holding a skill per mastery point. */
        public int masteryHoldTick = 20;
        /** Ticks of a toggled skill being active per mastery point. */
        public int masteryActivateTime = 100;
    }
}
