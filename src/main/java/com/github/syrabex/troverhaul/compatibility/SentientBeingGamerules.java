/*
 * Holds an integer game rule for how many lifetime subordinates a player is required to have,
 * defaulting to 200. register() fills in the rule key, and lifetimeSubordinatesRequired() reads
 * the rule from the player's current level.
 */
package com.github.syrabex.troverhaul.compatibility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class SentientBeingGamerules {

    public static final String LIFETIME_SUBORDINATES_RULE = "troverhaulSentientBeingLifetimeSubordinates";
    private static final int DEFAULT_LIFETIME_SUBORDINATES = 200;
    private static GameRules.Key<GameRules.IntegerValue> lifetimeSubordinatesRule;

    private SentientBeingGamerules() {
    }

    public static void register() {
        lifetimeSubordinatesRule = GameRules.register(
                LIFETIME_SUBORDINATES_RULE,
                GameRules.Category.MISC,
                SkillOverrideGameruleManager.createIntegerType(DEFAULT_LIFETIME_SUBORDINATES));
    }

    public static int lifetimeSubordinatesRequired(ServerPlayer player) {
        if (player == null || lifetimeSubordinatesRule == null) {
            return DEFAULT_LIFETIME_SUBORDINATES;
        }

        // Clamps to at least 1, so a rule set to 0 or -5 still requires 1.
        return Math.max(1, player.level().getGameRules().getRule(lifetimeSubordinatesRule).get());
    }
}
