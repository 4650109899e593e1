/*
 * Drives the started mod through console commands and engine events and checks that its handlers
 * react: magicule exposure on entity ticks, ultimate-evolution progress from hits, kills and
 * travel, grace regeneration, Sentient Being paying a subordinate's costs, client camera smoothing
 * and disguise rendering, and the Imitator revert key. All tests work on the one static HOST with
 * its single player, level and client, so each test undoes what it changed in a finally block:
 * skills forgotten, entities discarded, magicules, grace, gamerules and positions put back.
 * spawnZombie and otherPlayer supply fresh entities, and progress reads the counters a skill keeps
 * in its tag.
 */
package com.github.syrabex.troverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationSnapshots;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.github.syrabex.troverhaul.client.CameraSmoothingHandler;
import com.github.syrabex.troverhaul.client.imitator.ImitatorClientState;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithData;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithService;
import com.github.syrabex.troverhaul.mechanics.magicule.MagiculeExposureSystem;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Handlers joined to the events they listen to, each run by its event on the started mod. */
class JoinedHandlersTest {
    /**
     * Static, so every test in this class shares the same server, player and client; state one
     * test leaves behind would be seen by the next, which is why each test cleans up.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    /**
     * Compound key in a skill instance's tag under which the ultimate-evolution counters read by
     * progress() are stored.
     */
    private static final String PROGRESS = "Troverhaul.UltimateEvolutionProgress";
    /**
     * A console over HOST that turns text such as learn, spawn, tick, toggle and key into actions;
     * handle returns the printed output, which the revert test inspects.
     */
    private final Main console = new Main(HOST);

    /**
     * Finds the skill on the host player by id and throws if the player lacks it; a missing
     * PROGRESS compound or key reads as 0, as NBT getters return empty or zero for absent entries.
     */
    private static long progress(String skill, String key) {
        return SkillAPI.getSkillsFrom(HOST.player()).getSkill(ResourceLocation.parse(skill)).orElseThrow()
                .getOrCreateTag().getCompound(PROGRESS).getLong(key);
    }

    /**
     * Spawns through the console, then returns the zombie with the highest entity id, which is the
     * newest one because ids grow as entities are created; an older zombie left in the level is
     * not picked.
     */
    private Zombie spawnZombie() {
        console.handle("spawn minecraft:zombie");
        return (Zombie) HOST.player().level().getAllEntities().stream().filter(Zombie.class::isInstance)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
    }

    /** Another player in the host's level (ticked with it), without a client. */
    private static ServerPlayer otherPlayer(String name) {
        // The UUID is derived from the name's bytes, so the same name gives the same UUID on every
        // call, e.g. every "Patron" gets one id.
        ServerPlayer other = new ServerPlayer(HOST.server(), HOST.server().overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), ClientInformation.createDefault());
        // One block east of the host player, at the same Y and Z, facing yaw 0 and pitch 0.
        other.moveTo(HOST.player().getX() + 1.0D, HOST.player().getY(), HOST.player().getZ(), 0.0F, 0.0F);
        HOST.server().overworld().addFreshEntity(other);
        return other;
    }

    @Test
    void entityTicksChangeMagiculeExposureWhileTheGameruleIsOn() {
        // Saved first so the finally block can restore the host's magicules after the boost below.
        IExistence self = TensuraStorages.getExistenceFrom(HOST.player());
        double magicules = self.getMagicule();
        // The gamerule is false by default, as StartTest checks; this test turns it on and the
        // finally block turns it back off.
        console.handle("/gamerule troverhaulExperimentalMagiculeDensity true");
        self.setMagicule(1.0E9D); // a strong source leaks magicules onto what stands near it
        console.handle("spawn minecraft:ravager"); // ordinary life: the undead tolerate far more
        // The same newest-by-id pick as spawnZombie, for a ravager.
        Ravager ravager = (Ravager) HOST.player().level().getAllEntities().stream().filter(Ravager.class::isInstance)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
        try {
            // After 40 ticks the snapshot must show both a positive leaked density and a positive
            // load on the ravager; either one at 0 fails, with the snapshot's text as the message.
            console.handle("tick 40");
            MagiculeExposureSystem.Snapshot exposure = MagiculeExposureSystem.snapshot(ravager);
            assertTrue(exposure.leakedDensity() > 0.0D && exposure.load() > 0.0D, exposure.toString());
        } finally {
            ravager.discard();
            self.setMagicule(magicules);
            // Clears the density the test leaked before the gamerule is switched off again.
            console.handle("/troverhaul magicules cleanse 64");
            console.handle("/gamerule troverhaulExperimentalMagiculeDensity false");
        }
    }

    @Test
    void greedHitsAndShadowStrikerKillsCountTowardTheirUltimates() {
        console.handle("learn tensura:greed");
        console.handle("learn tensura:shadow_striker");
        SkillStorage skills = SkillAPI.getSkillsFrom(HOST.player());
        Zombie zombie = spawnZombie();
        try {
            // A player attack tagged with the Greed instance in ability mode 2; one hit of 1
            // damage must raise Mammon.DeathWish from 0 to 1.
            DamageSource greed = HOST.player().damageSources().playerAttack(HOST.player())
                    .tensura$setAbilityInstance(skills.getSkill(UniqueSkills.GREED.get()).orElseThrow()).tensura$setAbilityMode(2);
            assertTrue(zombie.hurt(greed, 1.0F));
            assertEquals(1L, progress("tensura:greed", "Mammon.DeathWish"));
            DamageSource strike = HOST.player().damageSources().playerAttack(HOST.player())
                    .tensura$setAbilityInstance(skills.getSkill(UniqueSkills.SHADOW_STRIKER.get()).orElseThrow()).tensura$setAbilityMode(1);
            // 1000 damage in Shadow Striker's mode 1 must kill the zombie, and that single kill
            // must count as one InstakillMobKills.
            zombie.hurt(strike, 1000.0F);
            assertFalse(zombie.isAlive());
            assertEquals(1L, progress("tensura:shadow_striker", "Tsukuyomi.InstakillMobKills"));
        } finally {
            zombie.discard();
            // Both skills are forgotten so later tests read progress from a fresh instance.
            skills.forgetSkill(UniqueSkills.GREED.get());
            skills.forgetSkill(UniqueSkills.SHADOW_STRIKER.get());
        }
    }

    @Test
    void perSecondPlayerTicksCountWorldMapTravel() {
        ServerPlayer player = HOST.player();
        double x = player.getX();
        console.handle("learn tensura:traveler");
        try {
            // A first second of ticks before the move, so the move below is measured from this
            // position.
            console.handle("tick 20");
            // Moves only along X, by 10 blocks, keeping Y, Z and the rotation.
            player.moveTo(x + 10.0D, player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            console.handle("tick 20");
            // After the next 20 ticks the recorded distance is exactly 10, the length of the move.
            assertEquals(10L, progress("tensura:traveler", "WorldMap.TravelDistance"));
        } finally {
            SkillAPI.getSkillsFrom(player).forgetSkill(UniqueSkills.TRAVELER.get());
            // Puts the player back at the saved X so other tests see the same position.
            player.moveTo(x, player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
    }

    @Test
    void systemAndPatronGraceRegenerateOverTicks() {
        String luminous = "troverhaul:luminous";
        // full is the deity's grace before the test; 5 is drained so that regeneration has room to
        // show.
        double full = HolyFaithService.availableGrace(HOST.server(), luminous);
        assertTrue(HolyFaithService.consumeGrace(HOST.server(), luminous, 5.0D));
        ServerPlayer patron = otherPlayer("Patron");
        try {
            EnergyHelper.setBaseMaxEP(patron, 2.0E7D);
            TensuraStorages.getExistenceFrom(patron).setMagicule(2.0E6D);
            SkillAPI.getSkillsFrom(patron).learnSkill(SkillRegistry.SUSANOO.get());
            SkillAPI.getSkillsFrom(patron).learnSkill(UniqueSkills.GREAT_SAGE.get());
            // The patron has 2.0E7 base max EP, 2.0E6 magicules, Susanoo and Great Sage before
            // ascendPatron must succeed.
            assertTrue(HolyFaithService.ascendPatron(patron));
            // A patron's grace pool is keyed by the player's UUID through playerKey, next to the
            // deity keys such as troverhaul:luminous.
            String patronKey = HolyFaithData.playerKey(patron.getUUID());
            double patronFull = HolyFaithService.availableGrace(HOST.server(), patronKey);
            assertTrue(HolyFaithService.consumeGrace(HOST.server(), patronKey, 1000.0D));
            console.handle("tick 20");
            // Strictly greater than the drained amount proves that some grace came back within 20
            // ticks, without needing the pool to be full again.
            assertTrue(HolyFaithService.availableGrace(HOST.server(), luminous) > full - 5.0D);
            assertTrue(HolyFaithService.availableGrace(HOST.server(), patronKey) > patronFull - 1000.0D);
        } finally {
            patron.discard();
            // Tops the deity pool back up so later tests see the same grace; the patron is already
            // discarded above.
            HolyFaithService.refundGrace(HOST.server(), luminous, full);
        }
    }

    @Test
    void sentientBeingPaysASubordinatePlayersCost() {
        ServerPlayer master = HOST.player();
        ServerPlayer subordinate = otherPlayer("Subordinate");
        SkillStorage skills = SkillAPI.getSkillsFrom(master);
        IExistence masterEnergy = TensuraStorages.getExistenceFrom(master);
        double magicules = masterEnergy.getMagicule();
        try {
            // The subordinate is owned by the host player, which is the link Sentient Being pays
            // through.
            TensuraStorages.getExistenceFrom(subordinate).setPermanentOwner(master.getUUID());
            console.handle("learn sentient_being");
            // Slot 0 with mode 0; the same slot is cleared in the finally block.
            TensuraStorages.getAbilityFrom(master).setAbilitySlot(0, SkillRegistry.SENTIENT_BEING.get(), 0);
            console.handle("toggle sentient_being");
            masterEnergy.setMagicule(1000.0D);
            // A cost of 300 is checked for the subordinate; the master pays it, so the subordinate
            // is not out of energy and the master drops from 1000 to 700.
            assertFalse(EnergyHelper.isOutOfEnergy(subordinate, 0.0D, 300.0D));
            assertEquals(700.0D, masterEnergy.getMagicule());
            // Mastered, it also takes over the upkeep of the subordinate's skills each tick, lending
            // the master's magicules only for that tick's upkeep.
            ManasSkillInstance instance = skills.getSkill(SkillRegistry.SENTIENT_BEING.get()).orElseThrow();
            instance.setMastery(instance.getMaxMastery());
            SkillAPI.getSkillsFrom(subordinate).learnSkill(SkillRegistry.TRANSMIT.get());
            console.handle("tick 1");
            // After one tick the master is back at about 700, within 1, so the upkeep lent for
            // Transmit did not stay spent.
            assertEquals(700.0D, masterEnergy.getMagicule(), 1.0D);
            // Awakener, toggled and slotted, costs 10 a tick at low health: the master pays it, and
            // what the master cannot lend comes from the subordinate's own pool.
            IExistence subordinateEnergy = TensuraStorages.getExistenceFrom(subordinate);
            SkillAPI.getSkillsFrom(subordinate).learnSkill(SkillRegistry.AWAKENER.get());
            SkillAPI.getSkillsFrom(subordinate).getSkill(SkillRegistry.AWAKENER.get()).orElseThrow().setToggled(true);
            TensuraStorages.getAbilityFrom(subordinate).setAbilitySlot(0, SkillRegistry.AWAKENER.get(), 0);
            // Health 5 puts the subordinate at low health, the case in which Awakener has its
            // per-tick cost.
            subordinate.setHealth(5.0F);
            subordinateEnergy.setMagicule(100.0D);
            console.handle("tick 1");
            // 700 - 10 = 690: the master covers the whole 10, and the subordinate's 100 is
            // untouched.
            assertEquals(690.0D, masterEnergy.getMagicule());
            assertEquals(100.0D, subordinateEnergy.getMagicule());
            // With only 4 left, the master pays 4 and the subordinate pays the other 6: 4 - 4 = 0
            // and 100 - 6 = 94.
            masterEnergy.setMagicule(4.0D);
            console.handle("tick 1");
            assertEquals(0.0D, masterEnergy.getMagicule());
            assertEquals(94.0D, subordinateEnergy.getMagicule());
        } finally {
            subordinate.discard();
            // Empties slot 0 with a null skill and mode 0 before Sentient Being is forgotten.
            TensuraStorages.getAbilityFrom(master).setAbilitySlot(0, null, 0);
            skills.forgetSkill(SkillRegistry.SENTIENT_BEING.get());
            masterEnergy.setMagicule(magicules);
        }
    }

    @Test
    void clientHandlersSmoothACameraSwitchAndDrawADisguise() {
        Minecraft minecraft = Minecraft.getInstance();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, minecraft.level);
        try {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            // Posted once before the switch, so that the next post comes right after a camera
            // change.
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0.0D, camera.getYRot(), camera.getXRot(), 0.0F));
            minecraft.cameraEntity = zombie; // the first frame after a switch to a mob's view is turned 9 degrees off, 4.5 down
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeCameraAngles(camera, 0.0D, camera.getYRot(), camera.getXRot(), 0.0F));
            // Yaw must be 9 below the camera's and pitch 4.5 above it, with a tolerance of 1.0E-4.
            assertEquals(camera.getYRot() - 9.0F, angles.getYaw(), 1.0E-4F);
            assertEquals(camera.getXRot() + 4.5F, angles.getPitch(), 1.0E-4F);

            // Gives the local player a zombie disguise in the client state; the other arguments
            // are false, nulls and 0.0.
            ImitatorClientState.apply(minecraft.player.getUUID(), EntityType.ZOMBIE, false, null, null, null, null, null, 0.0D);
            RenderPlayerEvent.Pre render = NeoForge.EVENT_BUS.post(
                    new RenderPlayerEvent.Pre(minecraft.player, 0.0F, new PoseStack(), new MultiBufferSource() { }, 0));
            // The handler cancels the player's own render, and the last entity drawn by the
            // dispatcher must be a Zombie.
            assertTrue(render.isCanceled());
            assertInstanceOf(Zombie.class, minecraft.getEntityRenderDispatcher().getRendered().getLast());
        } finally {
            minecraft.cameraEntity = minecraft.player;
            // Clears the smoothing state so a later camera event does not start mid-transition.
            CameraSmoothingHandler.resetTransition();
            ImitatorClientState.clear(minecraft.player.getUUID());
        }
    }

    @Test
    void revertKeyEndsTheInTreeImitation() {
        ServerPlayer player = HOST.player();
        ImitationLibraryCapability library = ImitationLibraryCapability.get(player);
        console.handle("learn imitator"); // the runtime keeps a form only while its owner holds Imitator
        Zombie zombie = spawnZombie();
        try {
            // Stores the zombie's form in slot 0 named Zombie, with a skill filter that rejects
            // every skill and 0L as the last value.
            library.setSlot(0, new ImitationSnapshots.FormSlot("Zombie",
                    ImitationSnapshots.ImitationFormSnapshot.fromEntity(zombie, player, skill -> false), 0L));
            // Starts the transform from slot 0 and must report success.
            assertTrue(ImitatorRuntime.startTransform(player, 0, false, 1.0D));
            console.handle("tick 60"); // the molding ends and the zombie's form is put on
            // The active form's disguise type is the zombie's id once the molding has ended.
            assertEquals(ResourceLocation.parse("minecraft:zombie"), library.getActive().disguiseType);
            // Presses the revert key through the console; its output must hold the revert message,
            // and afterwards no form is active.
            String out = console.handle("key key.troverhaul.imitator_revert");
            assertTrue(out.contains("Reverted to your own form."), out);
            assertNull(library.getActive());
        } finally {
            // Reverts even if an assertion failed before the key press, so the player never stays
            // disguised for later tests.
            ImitatorRuntime.forceRevert(player, false);
            library.setSlot(0, null);
            zombie.discard();
            // IMITATOR is unwrapped twice here, first with orElseThrow and then with get.
            SkillAPI.getSkillsFrom(player).forgetSkill(SkillRegistry.IMITATOR.orElseThrow().get());
        }
    }
}
