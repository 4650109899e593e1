// Stand-in for Minecraft's GameTestHelper: a running game test's level, origin, assertions, delays and outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The position relative to the test's origin, in level coordinates. */
    public BlockPos absolutePos(BlockPos relative) {
        // Adds the offset only; Minecraft also turns it by the test's rotation about the origin.
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** Ends the test as passed. */
    public void succeed() {
        succeeded = true;
    }

    boolean hasSucceeded() {
        return succeeded;
    }

    /** Runs the task once the test has ticked the given number of times more. */
    public void runAfterDelay(long ticks, Runnable task) {
        delayed.add(new Delayed(ticks, task));
    }

    /** One test tick: counts the delays down and runs the tasks that are due. */
    public void tick() {
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Delayed> it = delayed.iterator(); it.hasNext(); ) {
            Delayed d = it.next();
            if (--d.ticksLeft <= 0) {
                it.remove();
                due.add(d.task);
            }
        }
        due.forEach(Runnable::run);
    }

    private static final class Delayed {
        private long ticksLeft;
        private final Runnable task;

        private Delayed(long ticksLeft, Runnable task) {
            this.ticksLeft = ticksLeft;
            this.task = task;
        }
    }
}
