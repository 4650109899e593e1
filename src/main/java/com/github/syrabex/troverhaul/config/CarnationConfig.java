/*
 * Holds the Carnation evolution setting under the troverhaul/carnation file name; by default,
 * evolving into Carnation leaves Gluttony and Sentient Being in place.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public final class CarnationConfig extends ManasConfig {
    @Comment("When true, automatic Carnation evolution consumes mastered Gluttony and Sentient Being after Carnation is successfully learned.")
    public boolean consumeRequirementsOnEvolution = false;

    @Override
    public String getFileName() {
        return "troverhaul/carnation";
    }
}
