/*
 * Checks three event handlers by playing through the console on the shared host: an attack is
 * cancelled on the client while Manipulator's remote view is active, a player imprisoned in the
 * Mirror World cannot break a block, and Looter's captured slot survives death and respawn. Each
 * test logs in the extra players it needs and logs them out in finally. With no per-test reset,
 * the first test also undoes its own skills, presets and magicules on the shared HOST player.
 */
package com.github.syrabex.troverhaul.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** Handlers of the events the host posts where play reaches them: the player's input, block breaking and respawning. */
class PlayEventsJobTest {
    /**
     * Shared across tests, like the host player it provides.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    private final Main console = new Main(HOST);

    @Test
    void anAttackIsStoppedOnTheClientWhileRemoteViewing() {
        ServerPlayer player = HOST.player();
        // Saved so the finally block can put the shared player's magicules back after they are
        // raised to 100000.
        double magicules = TensuraStorages.getExistenceFrom(player).getMagicule();
        console.handle("login Viewed");
        try {
            console.handle("learn responder");
            console.handle("learn manipulator");
            TensuraStorages.getExistenceFrom(player).setMagicule(100_000.0D);
            console.handle("look Viewed");
            // Pressing Responder first, and only then remote view, is the order this test uses
            // before choosing Viewed.
            console.handle("press responder");
            console.handle("press manipulator remote_view");
            console.handle("click Viewed");
            console.handle("click Confirm");
            assertTrue(console.handle("attack").contains("(the click was stopped on the client)"));
            assertTrue(console.handle("press manipulator remote_view").contains("[screen opened: Remote View"));
            GuiGraphics graphics = new GuiGraphics();
            Minecraft.getInstance().screen.render(graphics, -1, -1, 0.0F);
            // The world is dimmed first and only then: not again over the panels.
            assertEquals(1, graphics.drawn().stream().filter(graphics.drawn().get(0)::equals).count());
        } finally {
            // Remote view is ended before the skills are forgotten, because recoverRemoteView is
            // given the Manipulator instance that forgetSkill would remove.
            SkillAPI.getSkillsFrom(player).getSkill(SkillRegistry.MANIPULATOR.get())
                    .ifPresent(instance -> ManipulatorSkill.recoverRemoteView(player, instance, false));
            SkillAPI.getSkillsFrom(player).forgetSkill(SkillRegistry.RESPONDER.get());
            SkillAPI.getSkillsFrom(player).forgetSkill(SkillRegistry.MANIPULATOR.get());
            // Both skills are also removed from the ability presets so no slot still points at a
            // forgotten skill.
            TensuraStorages.getAbilityFrom(player).removeSkillFromPresets(SkillRegistry.RESPONDER.get());
            TensuraStorages.getAbilityFrom(player).removeSkillFromPresets(SkillRegistry.MANIPULATOR.get());
            TensuraStorages.getExistenceFrom(player).setMagicule(magicules);
            console.handle("logout Viewed");
            console.handle("tick 1");
        }
    }

    @Test
    void aMirrorPrisonerCannotBreakABlock() {
        console.handle("login Prisoner");
        console.handle("login Warden");
        try {
            console.handle("as Warden learn amalthea");
            console.handle("as Warden ep 100000");
            console.handle("as Warden look Prisoner");
            assertTrue(console.handle("as Warden press amalthea prison").contains("Imprisoned Prisoner"));
            ServerPlayer prisoner = HOST.server().getPlayerList().getPlayerByName("Prisoner");
            // The block under the prisoner's feet is the one aimed at and broken.
            BlockPos below = prisoner.blockPosition().below();
            console.handle("as Prisoner look " + below.getX() + " " + below.getY() + " " + below.getZ());
            assertTrue(console.handle("as Prisoner break").contains("stays"));
            assertTrue(MirrorWorld.isMirrorWorld(prisoner.level()));
            // The block is read from the prisoner's own level, the Mirror World, where it must
            // still be grass.
            assertEquals(Blocks.GRASS_BLOCK, prisoner.level().getBlockState(below).getBlock());
        } finally {
            console.handle("logout Prisoner");
            console.handle("logout Warden");
        }
    }

    @Test
    void aRespawnedLooterKeepsTheDarknessItCaptured() {
        console.handle("login Looter");
        try {
            console.handle("as Looter learn looter");
            console.handle("as Looter press looter");
            console.handle("as Looter toggle looter");
            console.handle("as Looter spawn minecraft:zombie");
            console.handle("as Looter look minecraft:zombie");
            // The Looter player's kill is what gives it something to capture in slot 0.
            assertTrue(console.handle("as Looter attack 30").contains("(Zombie died)"));
            ServerPlayer dead = HOST.server().getPlayerList().getPlayerByName("Looter");
            console.handle("look Looter");
            // The host player then kills the Looter player, so its data must carry through
            // respawn.
            assertTrue(console.handle("attack 30").contains("(Looter died)"));
            console.handle("as Looter respawn");
            ServerPlayer respawned = HOST.server().getPlayerList().getPlayerByName("Looter");
            // Respawn creates a new ServerPlayer object, so the checks below read state carried
            // over to the new entity rather than the old one.
            assertNotSame(dead, respawned);
            assertTrue(LooterCapability.get(respawned).getSlot(0).isPresent());
            assertTrue(SkillAPI.getSkillsFrom(respawned).getSkill(SkillRegistry.LOOTER.get()).isPresent());
        } finally {
            console.handle("logout Looter");
        }
    }
}
