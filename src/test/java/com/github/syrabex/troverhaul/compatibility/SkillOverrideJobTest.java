/*
 * Checks on the shared host that the override system finds the three host skills sharing names
 * with the mod's own and redirects each of them. The status line must count three conflicts and
 * three applied overrides. The info line must show tensura:tempter redirected, and a
 * SkillAccessWrapper lookup of that id must return the mod's own Tempter object.
 */
package com.github.syrabex.troverhaul.compatibility;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.registry.SkillRegistry;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** The host's Avenger, Manipulator and Tempter share their names with the mod's: the started mod overrides them. */
class SkillOverrideJobTest {
    private static final StandInLoader HOST = StandInLoader.startShared();
    private final Main console = new Main(HOST);

    @Test
    void theHostsSameNamedSkillsAreFoundAndRedirected() {
        String status = console.handle("/troverhaul overrides status");
        // Three conflicts found, and all three overridden.
        assertTrue(status.contains("Conflicts detected: 3") && status.contains("Overrides applied: 3"), status);
        // The id is quoted because an unquoted string argument would stop at the colon.
        String info = console.handle("/troverhaul overrides info \"tensura:tempter\"");
        assertTrue(info.contains("Redirected to: troverhaul:tempter"), info);
        // assertSame: the lookup must return the very instance the registry holds, not an equal
        // copy.
        assertSame(SkillRegistry.TEMPTER.get(), SkillAccessWrapper.getSkill(ResourceLocation.parse("tensura:tempter")).orElseThrow());
    }
}
