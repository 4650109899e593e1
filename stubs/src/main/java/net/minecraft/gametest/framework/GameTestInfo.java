// Stand-in for Minecraft's GameTestInfo: one run of a game test at its origin, ticked until it passes, fails or times out.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final TestFunction function;
    private final GameTestHelper helper;
    private final Consumer<GameTestInfo> listener;
    private int tickCount;
    private boolean done;
    private String failure;

    /** The listener hears of the outcome once, when the test is done. */
    public GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin, Consumer<GameTestInfo> listener) {
        this.function = function;
        this.helper = new GameTestHelper(level, origin);
        this.listener = listener;
    }

    /**
     * One tick of the test: the first runs its method, the later ones its delayed tasks. It passes once it
     * has succeeded, fails on a throw (with an assertion's message), and fails when its ticks run out.
     */
    public void tick() {
        if (done) {
            return;
        }
        try {
            if (tickCount++ == 0) {
                function.run(helper);
            } else {
                helper.tick();
            }
        } catch (GameTestAssertException e) {
            finish(e.getMessage());
            return;
        } catch (Throwable e) {
            finish(e.toString());
            return;
        }
        if (helper.hasSucceeded()) {
            finish(null);
        } else if (tickCount >= function.maxTicks()) {
            finish("timed out: did not succeed or fail within " + function.maxTicks() + " ticks");
        }
    }

    /** Fails the test before it runs, e.g. when its template is missing. */
    public void fail(String message) {
        finish(message);
    }

    private void finish(String failure) {
        this.failure = failure;
        done = true;
        listener.accept(this);
    }

    public String getTestName() {
        return function.testName();
    }

    public boolean isDone() {
        return done;
    }

    /** Once done: null when the test passed, else why it failed. */
    public String getFailure() {
        return failure;
    }
}
