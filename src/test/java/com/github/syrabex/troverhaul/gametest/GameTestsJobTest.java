/*
 * Runs every game test the mod registers through the game's /test runall command on the shared
 * host. It checks the report line by line: twenty pass lines, no failure, and a closing summary.
 */
package com.github.syrabex.troverhaul.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Main;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** The mod's game tests, run by the game's /test command as a player types it. */
class GameTestsJobTest {
    private static final StandInLoader HOST = StandInLoader.startShared();
    private final Main console = new Main(HOST);

    @Test
    void testRunallReportsEveryGameTestPassed() {
        String out = console.handle("/test runall");
        // Counts lines made of two lowercase words joined by a dot and followed by " passed", and
        // expects 20 of them.
        assertEquals(20, out.lines().filter(line -> line.matches("[a-z]+\\.[a-z]+ passed")).count(), out);
        assertFalse(out.contains(" failed"), out);
        // The summary must close the output and agree with the count above.
        assertTrue(out.endsWith("All 20 tests passed"), out);
    }
}
