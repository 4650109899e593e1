// Stand-in for Tensura's energy config: how much EP a kill yields and what a spiritual form loses.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class EnergyConfig extends ManasConfig {
    @Comment("Percentage of a killed entity's current EP the killer gains.")
    public double epGainPercentage = 50.0D;

    @Comment("Most EP one kill can steal.")
    public double maximumEPSteal = 1_000_000.0D;

    @Comment("Magicules a spiritual form loses each second outside the spiritual world.")
    public double spiritualMagiculeLost = 10.0D;

    @Override
    public String getFileName() {
        return "tensura/energy";
    }
}
