/*
 * Holds a boolean world game rule that switches experimental magicule density on or off, and it
 * starts off. register() must run before enabled() can report the rule's value; until then, or for
 * a null level, enabled() returns false.
 */
package com.github.syrabex.troverhaul.compatibility;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class MagiculeDensityGamerules {

    public static final String EXPERIMENTAL_MAGICULE_DENSITY_RULE = "troverhaulExperimentalMagiculeDensity";
    private static final boolean DEFAULT_ENABLED = false;
    private static GameRules.Key<GameRules.BooleanValue> experimentalMagiculeDensityRule;

    private MagiculeDensityGamerules() {
    }

    public static void register() {
        // The rule type comes from SkillOverrideGameruleManager.createBooleanType, which throws if
        // none of its factory names resolves, so registration fails at once.
        experimentalMagiculeDensityRule = GameRules.register(
                EXPERIMENTAL_MAGICULE_DENSITY_RULE,
                GameRules.Category.MISC,
                SkillOverrideGameruleManager.createBooleanType(DEFAULT_ENABLED));
    }

    public static boolean enabled(Level level) {
        if (level == null || experimentalMagiculeDensityRule == null) {
            return false;
        }
        return level.getGameRules().getRule(experimentalMagiculeDensityRule).get();
    }
}
