// Stand-in for Minecraft's GameTestTicker: the game tests running, each ticked once a server tick until it is done.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public final class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    private final List<GameTestInfo> testInfos = new ArrayList<>();

    private GameTestTicker() {
    }

    public void add(GameTestInfo info) {
        testInfos.add(info);
    }

    public void tick() {
        for (GameTestInfo info : List.copyOf(testInfos)) {
            info.tick();
            if (info.isDone()) {
                testInfos.remove(info);
            }
        }
    }

    /** Whether some game test is still running (the console waits for them). */
    public boolean hasRunningTests() {
        return !testInfos.isEmpty();
    }
}
