// Stand-in for Minecraft's TestFunction: one game test, its name, template, timeout and the method it runs.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public record TestFunction(String testName, String structureName, int maxTicks, Consumer<GameTestHelper> function) {
    public void run(GameTestHelper helper) {
        function.accept(helper);
    }
}
