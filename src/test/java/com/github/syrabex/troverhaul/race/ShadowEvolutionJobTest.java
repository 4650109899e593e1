/*
 * Drives a logged-in player, Umbra, through console commands on the host. The commands pick the
 * Shadow race, check that the first evolve reports the Shadowwalker requirements unmet, grant
 * 100,000 EP and evolve again. RaceAPI then confirms that the race is Shadowwalker.
 */
package com.github.syrabex.troverhaul.race;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.registry.RaceRegistry;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.client.main.Main;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** A player who chose the Shadow race evolves it, through the host's evolution step, once its EP is enough. */
class ShadowEvolutionJobTest {
    private static final StandInLoader HOST = StandInLoader.startShared();
    private final Main console = new Main(HOST);

    @Test
    void aShadowEvolvesIntoAShadowwalkerAtTheShadowwalkersEP() {
        console.handle("login Umbra");
        try {
            assertTrue(console.handle("as Umbra race shadow").contains("(race troverhaul:shadow"));
            // Before any EP is granted, evolve only reports 0% progress toward Shadowwalker.
            assertTrue(console.handle("as Umbra evolve").contains("troverhaul:shadowwalker 0% of its requirements met"));
            console.handle("as Umbra ep 100000");
            assertTrue(console.handle("as Umbra evolve").contains("(evolved to troverhaul:shadowwalker"));
            assertSame(RaceRegistry.SHADOWWALKER.get(),
                    RaceAPI.getRaceFrom(HOST.server().getPlayerList().getPlayerByName("Umbra")).getRace().orElseThrow().getRace());
        } finally {
            // Logging out in finally removes Umbra even when an assertion fails.
            console.handle("logout Umbra");
        }
    }
}
