// Stand-in for Minecraft's WrappedGoal: a goal in a mob's goal selector, with its priority and whether it runs.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRunning() {
        return running;
    }

    /** Whether the other goal may take this one's controls: a lower number is a higher priority. */
    public boolean canBeReplacedBy(WrappedGoal other) {
        // Interruptibility is not checked here; the game also requires it.
        return other.getPriority() < this.priority;
    }

    public EnumSet<Goal.Flag> getFlags() {
        return goal.getFlags();
    }

    public boolean canUse() {
        return goal.canUse();
    }

    public boolean canContinueToUse() {
        return goal.canContinueToUse();
    }

    public void start() {
        if (!running) {
            running = true;
            goal.start();
        }
    }

    public void stop() {
        if (running) {
            running = false;
            goal.stop();
        }
    }

    public void tick() {
        goal.tick();
    }
}
