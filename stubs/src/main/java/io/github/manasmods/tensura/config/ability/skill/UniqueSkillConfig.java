// Stand-in for Tensura's UniqueSkillConfig: the values of the host's unique skills this mod reads.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;

public class UniqueSkillConfig extends ManasConfig {
    public Lust Lust = new Lust();

    @Override
    public String getFileName() {
        return "tensura/ability/unique_skill";
    }

    public static class Lust {
        /** Ticks a Death Blessing takes to cast. */
        public int blessTime = 200;
    }
}
