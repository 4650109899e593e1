// Stand-in for Minecraft's GoalSelector: a mob's prioritised goals, started, ticked and stopped each server tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /** Which running goal holds each control (move, look, jump, target). */
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** The live set of goals; changes to it change the selector. */
    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /**
     * One server tick of the mob's goals, in the order they were added: running goals that can no
     * longer go on stop; then each idle goal whose controls are free, or held only by goals of a
     * lower priority (those stop), starts if it can be used; then the running goals tick.
     */
    public void tick() {
        // A copy, so a goal that adds goals while it starts or ticks does not upset the loop.
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        for (WrappedGoal goal : goals) {
            if (goal.isRunning() && !goal.canContinueToUse()) {
                goal.stop();
            }
        }
        lockedFlags.values().removeIf(holder -> !holder.isRunning());
        for (WrappedGoal goal : goals) {
            // No control is ever disabled here; the game also skips goals whose controls are
            // disabled.
            if (goal.isRunning() || !canTakeFlags(goal) || !goal.canUse()) {
                continue;
            }
            for (Goal.Flag flag : goal.getFlags()) {
                WrappedGoal holder = lockedFlags.put(flag, goal);
                if (holder != null) {
                    holder.stop();
                }
            }
            goal.start();
        }
        for (WrappedGoal goal : goals) {
            if (goal.isRunning()) {
                goal.tick();
            }
        }
    }

    private boolean canTakeFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) {
                return false;
            }
        }
        return true;
    }
}
