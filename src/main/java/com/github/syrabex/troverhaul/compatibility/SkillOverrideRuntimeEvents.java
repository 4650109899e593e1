/*
 * Once the server has started, applies the skill overrides that the server's gamerules allow, then
 * rebuilds the redirection table from those overrides.
 */
package com.github.syrabex.troverhaul.compatibility;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "troverhaul")
public class SkillOverrideRuntimeEvents {
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        SkillOverrideManager.applyOverrides(event.getServer());
        // Must run after applyOverrides, because it copies the override mappings that call just
        // filled.
        SkillRedirectionHandler.rebuildRedirections();
    }
}
