package com.github.syrabex.troverhaul.mechanics;

import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Goal that stops mobs from targeting players
 * who have an active Tempter Solicitation on them.
 *
 * Uses a TARGET goal that clears the player as attack target.
 */
public class SolicitationAIGoal extends Goal {
    /**
     * Goal for the TARGET flag. Each time it runs, it clears the mob's target once if that target
     * is a player who has solicited the mob.
     */
    private final Mob mob;

    public SolicitationAIGoal(Mob mob) {
        this.mob = mob;
        // TARGET makes this goal compete with the mob's targeting goals instead of its movement
        // goals.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() instanceof Player player) {
            return TempterSkill.isSolicitedBy(mob, player);
        }
        return false;
    }

    @Override
    public void start() {
        // Clear the target if the player is solicited
        mob.setTarget(null);
    }

    @Override
    public boolean canContinueToUse() {
        // One-shot: the goal ends right after clearing the target
        return false;
    }
}
