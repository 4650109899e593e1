// Stand-in for Minecraft's GoalSelector: a mob's prioritised goals (kept; the stand-in runs no AI).
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** The live set of goals; changes to it change the selector. */
    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }
}
