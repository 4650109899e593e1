// Stand-in for Minecraft's Util: the executor for background work, which here runs a task at once on the one thread.
package net.minecraft;

import java.util.concurrent.Executor;

public final class Util {
    private Util() {
    }

    public static Executor backgroundExecutor() {
        // Unlike Minecraft's worker pool, the caller waits until the task ends.
        return Runnable::run;
    }
}
