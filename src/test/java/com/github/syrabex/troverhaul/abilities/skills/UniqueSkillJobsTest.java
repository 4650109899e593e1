/*
 * Runs one job of each skill as the host's player, through text commands to the console. Most
 * tests learn a skill into ability slot 0, set a known magicule amount, trigger the skill with
 * press, toggle or tick, and check the reply, the open screen, effects, ownership and the exact
 * magicule cost. Extra players are made with logIn and removed with logOut, and mobs are discarded
 * in finally blocks. saveState records magicules and health before each test, and restoreState
 * clears slot 0, writes those values back and closes any screen, so the costs set in one test
 * don't carry into the next.
 */
package com.github.syrabex.troverhaul.abilities.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;
import com.github.syrabex.troverhaul.client.gui.ManipulatorTransmitScreen;
import com.github.syrabex.troverhaul.client.screen.ManipulatorChatScreen;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;
import com.github.syrabex.troverhaul.mechanics.SolicitationAIGoal;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One job of each of the extra skills Transmit and Family and of nine unique skills, driven as the player. */
class UniqueSkillJobsTest {
    private static final StandInLoader HOST = StandInLoader.startShared();
    /**
     * Built again for each test, because JUnit creates a new test object per test; only HOST is
     * shared.
     */
    private final Main console = new Main(HOST);
    private double magicules;
    private float health;

    private static ServerPlayer player() {
        return HOST.player();
    }

    private static SkillStorage skills() {
        return SkillAPI.getSkillsFrom(player());
    }

    private static IExistence energy(Entity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    @BeforeEach
    void saveState() {
        console.handle("tick 0"); // what the player received before this test is read here
        magicules = energy(player()).getMagicule();
        health = player().getHealth();
    }

    @AfterEach
    void restoreState() {
        // Empties the slot that learnSlotted filled.
        TensuraStorages.getAbilityFrom(player()).setAbilitySlot(0, null, 0);
        energy(player()).setMagicule(magicules);
        player().setHealth(health);
        // Closes any chat or transmit screen a test opened.
        Minecraft.getInstance().setScreen(null);
    }

    /** Learns the skill through the console and puts it into the first ability slot. */
    private ManasSkillInstance learnSlotted(ManasSkill skill) {
        console.handle("learn " + skill.getRegistryName());
        TensuraStorages.getAbilityFrom(player()).setAbilitySlot(0, skill, 0);
        return skills().getSkill(skill).orElseThrow();
    }

    private Zombie spawnZombie() {
        console.handle("spawn minecraft:zombie");
        // The zombie with the highest id is the one just spawned.
        return (Zombie) player().level().getAllEntities().stream().filter(Zombie.class::isInstance)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
    }

    private Zombie spawnSubordinate() {
        Zombie zombie = spawnZombie();
        // Giving the zombie the player as permanent owner makes it the player's subordinate for
        // the skills that act on allies.
        energy(zombie).setPermanentOwner(player().getUUID());
        return zombie;
    }

    /** Another player logged into the server beside the player, without a client. */
    private static ServerPlayer logIn(String name) {
        // The id is derived from the name's bytes, so the same name gives the same UUID in every
        // test.
        ServerPlayer other = new ServerPlayer(HOST.server(), HOST.server().overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), ClientInformation.createDefault());
        // One block beside the player, close enough for skills that act on nearby players.
        other.moveTo(player().getX() + 1.0D, player().getY(), player().getZ(), 0.0F, 0.0F);
        // The new player is added both to the player list and to the world, and logOut undoes both
        // steps.
        HOST.server().getPlayerList().placeNewPlayer(other);
        HOST.server().overworld().addFreshEntity(other);
        return other;
    }

    private static void logOut(ServerPlayer other) {
        HOST.server().getPlayerList().remove(other);
        other.discard();
    }

    @Test
    void transmitOpensTheChatWithTheManipulatorMaster() {
        ServerPlayer master = logIn("Master");
        ManipulatorChatSession.clearPlayer(player().getUUID()); // a chat opened by an earlier test may not reopen yet
        try {
            SkillAPI.getSkillsFrom(master).learnSkill(SkillRegistry.MANIPULATOR.get());
            // Making the master the player's owner is what lets Transmit open a chat with the
            // master.
            energy(player()).setPermanentOwner(master.getUUID());
            ManasSkillInstance transmit = learnSlotted(SkillRegistry.TRANSMIT.get());
            energy(player()).setMagicule(1000.0D);
            assertTrue(console.handle("press transmit").contains("[screen opened: Direct: " + player().getGameProfile().getName()));
            assertInstanceOf(ManipulatorChatScreen.class, Minecraft.getInstance().screen);
            // Transmit costs 500 of the 1000 magicules set above, and slot 0 goes on cooldown.
            assertEquals(500.0D, energy(player()).getMagicule());
            assertTrue(transmit.onCoolDown(0));
        } finally {
            energy(player()).setPermanentOwner(null);
            skills().forgetSkill(SkillRegistry.TRANSMIT.get());
            ManipulatorChatSession.clearPlayer(player().getUUID()); // the chat may be opened again at once
            logOut(master);
        }
    }

    @Test
    void closingTheTransmitChatLeavesItsChannelOnTheServer() {
        ServerPlayer master = logIn("Master");
        ManipulatorChatSession.clearPlayer(player().getUUID()); // a chat opened by an earlier test may not reopen yet
        try {
            SkillAPI.getSkillsFrom(master).learnSkill(SkillRegistry.MANIPULATOR.get());
            energy(player()).setPermanentOwner(master.getUUID());
            learnSlotted(SkillRegistry.TRANSMIT.get());
            energy(player()).setMagicule(1000.0D);
            console.handle("press transmit");
            // The channel id is read from the screen before it is closed.
            UUID channel = ((ManipulatorChatScreen) Minecraft.getInstance().screen).getChannelId();
            assertTrue(console.handle("click X").contains("[screen closed]"));
            // Only a player who has the channel open may post to it.
            assertFalse(ManipulatorChatSession.sendMessageFromActiveSession(channel, player(), "Still here?"));
            // A zero-length tick reads out the server's answer to the rejected post.
            assertTrue(console.handle("tick 0").contains("That channel is no longer available."));
        } finally {
            energy(player()).setPermanentOwner(null);
            skills().forgetSkill(SkillRegistry.TRANSMIT.get());
            ManipulatorChatSession.clearPlayer(player().getUUID()); // the chat may be opened again at once
            logOut(master);
        }
    }

    @Test
    void familyMemberTeleportsToTheOwnerWhoPays() {
        ServerPlayer owner = logIn("FamilyOwner");
        double x = player().getX();
        try {
            SkillAPI.getSkillsFrom(owner).learnSkill(SkillRegistry.SENTIENT_BEING.get());
            // The owner stands 30 blocks along x, so the teleport is easy to check from the x
            // coordinate.
            owner.moveTo(x + 30.0D, player().getY(), player().getZ(), 0.0F, 0.0F);
            energy(owner).setMagicule(1000.0D);
            energy(player()).setPermanentOwner(owner.getUUID());
            ManasSkillInstance ownerInstance = SkillAPI.getSkillsFrom(owner).getSkill(SkillRegistry.SENTIENT_BEING.get()).orElseThrow();
            // Binding the player into the owner's family is what the teleport action requires.
            assertTrue(CarnationSkill.bindFamilyMember(ownerInstance, owner, player()));
            String out = console.handle("press family family.teleport_to_master");
            assertTrue(out.contains("Teleported to your master."), out);
            assertEquals(x + 30.0D, player().getX(), 1.0E-6D);
            // The owner pays: 1000 minus 780 leaves 220.
            assertEquals(220.0D, energy(owner).getMagicule());
        } finally {
            energy(player()).setPermanentOwner(null);
            skills().forgetSkill(SkillRegistry.FAMILY.get());
            // Moves the player back to its starting x, so later tests that place things by the
            // player's position are not affected.
            player().moveTo(x, player().getY(), player().getZ(), player().getYRot(), player().getXRot());
            logOut(owner);
        }
    }

    @Test
    void manipulatorTransmitOpensTheListOfSubordinatePlayers() {
        ServerPlayer subordinate = logIn("Underling");
        try {
            energy(subordinate).setPermanentOwner(player().getUUID());
            learnSlotted(SkillRegistry.MANIPULATOR.get());
            energy(player()).setMagicule(1000.0D);
            // The player now owns a subordinate player, so the transmit list can show that player.
            assertTrue(console.handle("press manipulator transmit").contains("[screen opened: Transmit"));
            assertInstanceOf(ManipulatorTransmitScreen.class, Minecraft.getInstance().screen);
            assertTrue(console.handle("screen").contains("Underling"));
            // Opening the list costs 500 of the 1000 magicules.
            assertEquals(500.0D, energy(player()).getMagicule());
            // A chat sent from it opens the channel's chat screen once the server answers.
            console.handle("click Underling");
            console.handle("click Message");
            console.handle("type Report in");
            console.handle("click Send");
            assertInstanceOf(ManipulatorChatScreen.class, Minecraft.getInstance().screen);
            // The chat screen shows the message under the sender's name in brackets.
            assertTrue(console.handle("screen").contains("[" + player().getGameProfile().getName() + "] Report in"));
        } finally {
            skills().forgetSkill(SkillRegistry.MANIPULATOR.get());
            logOut(subordinate);
        }
    }

    @Test
    void avengerSlainByAPlayerLearnsOneOfTheKillersSkills() {
        ServerPlayer victim = logIn("Avenger");
        try {
            SkillStorage victimSkills = SkillAPI.getSkillsFrom(victim);
            // the victim knows the player's other skills already, so the one it can take is Transmit
            skills().getLearnedSkills().forEach(known -> victimSkills.learnSkill(known.getSkill()));
            victimSkills.learnSkill(SkillRegistry.AVENGER.get());
            TensuraStorages.getAbilityFrom(victim).setAbilitySlot(0, SkillRegistry.AVENGER.get(), 0);
            console.handle("learn transmit");
            // 1000 damage from the player kills the victim, which triggers Avenger.
            victim.hurt(player().damageSources().playerAttack(player()), 1000.0F);
            assertTrue(victimSkills.getSkill(SkillRegistry.TRANSMIT.get()).isPresent());
            // After learning the skill, Avenger goes on cooldown in slot 0.
            assertTrue(victimSkills.getSkill(SkillRegistry.AVENGER.get()).orElseThrow().onCoolDown(0));
        } finally {
            skills().forgetSkill(SkillRegistry.TRANSMIT.get());
            logOut(victim);
        }
    }

    @Test
    void sentientBeingBondBuffStrengthensSubordinatesForTheirEp() {
        Zombie zombie = spawnSubordinate();
        try {
            EnergyHelper.setBaseMaxEP(zombie, 5000.0D); // 100 magicules per started 1000 EP
            learnSlotted(SkillRegistry.SENTIENT_BEING.get());
            energy(player()).setMagicule(1000.0D);
            console.handle("press sentient_being sentient_being.bond_buff");
            // Five thousand EP costs 500 magicules (five started thousands at 100 each), so 500 of
            // the 1000 remain; the zombie gets Strengthen at amplifier 1.
            assertEquals(1, zombie.getEffect(TensuraMobEffects.STRENGTHEN.get()).getAmplifier());
            assertTrue(zombie.hasEffect(TensuraMobEffects.MAGICULE_REGENERATION.get()));
            assertEquals(500.0D, energy(player()).getMagicule());
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.SENTIENT_BEING.get());
        }
    }

    @Test
    void tempterCharmMindControlsTheMobInSight() {
        Zombie zombie = spawnZombie();
        try {
            learnSlotted(SkillRegistry.TEMPTER.get());
            energy(player()).setMagicule(1000.0D);
            console.handle("look minecraft:zombie");
            String out = console.handle("press tempter charm");
            assertTrue(out.contains("Zombie is charmed."), out);
            assertTrue(zombie.hasEffect(TensuraMobEffects.MIND_CONTROL.get()));
            assertEquals(player().getUUID(), energy(zombie).getTemporaryOwner());
            // The charm costs 150 of the 1000 magicules, and the zombie's temporary owner becomes
            // the player.
            assertEquals(850.0D, energy(player()).getMagicule());
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.TEMPTER.get());
            skills().forgetSkill(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()); // Tempter grants it on learning
        }
    }

    @Test
    void tempterSolicitedMobDropsThePlayerAsItsTarget() {
        Zombie zombie = spawnZombie();
        IExistence self = energy(player());
        // The ep command changes the maximum pools, the aura and the EP, so all of them are saved
        // here and written back in finally.
        double maxMagicule = EnergyHelper.getBaseMaxMagicule(player()), maxAura = EnergyHelper.getBaseMaxAura(player());
        double aura = self.getAura(), ep = self.getEP();
        try {
            learnSlotted(SkillRegistry.TEMPTER.get());
            console.handle("ep 100000"); // a zombie is solicited only by one of far more EP
            console.handle("look minecraft:zombie");
            String out = console.handle("press tempter solicitation");
            assertTrue(out.contains("Zombie accepted your solicitation."), out);
            zombie.setTarget(player()); // as its hunt for the nearest player would
            console.handle("tick 1");
            // The solicitation goal the mob was given clears the target on the mob's next tick.
            assertTrue(zombie.targetSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() instanceof SolicitationAIGoal));
            assertNull(zombie.getTarget());
        } finally {
            zombie.discard();
            EnergyHelper.setMaxMagicule(player(), maxMagicule);
            EnergyHelper.setMaxAura(player(), maxAura);
            self.setAura(aura);
            self.setEP(ep);
            skills().forgetSkill(SkillRegistry.TEMPTER.get());
            skills().forgetSkill(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()); // Tempter grants it on learning
        }
    }

    @Test
    void responderCommandedZombieNeverTurnsOnItsOwner() {
        Zombie zombie = spawnZombie();
        try {
            learnSlotted(SkillRegistry.RESPONDER.get());
            energy(player()).setMagicule(5000.0D);
            console.handle("look minecraft:zombie");
            String out = console.handle("press responder");
            assertTrue(out.contains("Zombie answers your command."), out);
            // A hundred ticks give the zombie time to pick a target, which it must not do.
            console.handle("tick 100");
            assertNull(zombie.getTarget());
            // The health saved in saveState shows the zombie never hit the player.
            assertEquals(health, player().getHealth());
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.RESPONDER.get());
        }
    }

    @Test
    void looterCapturesAKilledMobAndSummonsItsDarkness() {
        Zombie zombie = spawnZombie();
        // Left null unless looked up, so finally clears the slot only if the capability was
        // fetched.
        LooterCapability cap = null;
        try {
            learnSlotted(SkillRegistry.LOOTER.get());
            console.handle("toggle looter");
            cap = LooterCapability.get(player());
            // A killing blow from the player is what lets Looter capture the mob into slot 0.
            zombie.hurt(player().damageSources().playerAttack(player()), 1000.0F);
            assertTrue(cap.getSlot(0).isPresent());
            energy(player()).setMagicule(5000.0D);
            String out = console.handle("press looter summon");
            // Takes the first darkness entity in the world, or null, so assertNotNull reports a
            // missing summon.
            LooterDarknessEntity darkness = (LooterDarknessEntity) player().level().getAllEntities().stream()
                    .filter(LooterDarknessEntity.class::isInstance).findFirst().orElse(null);
            assertTrue(out.contains("Summoned Zombie."), out);
            assertNotNull(darkness);
            assertEquals(player().getUUID(), darkness.getOwnerUUID());
            // Only checks that some magicules were spent, not the exact amount.
            assertTrue(energy(player()).getMagicule() < 5000.0D);
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.LOOTER.get());
            if (cap != null) {
                cap.clearSlot(0);
                // The slot is cleared and synced to persistent data, so the captured zombie does
                // not carry into later tests.
                LooterCapability.syncPersistent(player());
            }
        }
    }

    @Test
    void awakenerSpiritualizeCoatsThePlayer() {
        ManasSkillInstance awakener = learnSlotted(SkillRegistry.AWAKENER.get());
        try {
            energy(player()).setMagicule(2000.0D);
            String out = console.handle("press awakener");
            // Haki Coat at amplifier 2, and a cost of 1500 leaves 500 of the 2000 magicules.
            assertEquals(2, player().getEffect(TensuraMobEffects.HAKI_COAT.get()).getAmplifier());
            assertTrue(player().hasEffect(MobEffects.FIRE_RESISTANCE));
            assertTrue(out.contains("[action bar] Your body spiritualizes."), out);
            assertEquals(500.0D, energy(player()).getMagicule());
            assertTrue(awakener.onCoolDown(0));
        } finally {
            // Slow Falling is removed as well as the asserted effects, so later tests start
            // without any of them.
            player().removeEffect(TensuraMobEffects.HAKI_COAT.get());
            player().removeEffect(MobEffects.FIRE_RESISTANCE);
            player().removeEffect(MobEffects.SLOW_FALLING);
            skills().forgetSkill(SkillRegistry.AWAKENER.get());
        }
    }

    @Test
    void overcomerRallyingRecoveryHealsTheUserAndAllies() {
        Zombie zombie = spawnSubordinate();
        try {
            learnSlotted(SkillRegistry.OVERCOMER.get());
            energy(player()).setMagicule(1500.0D);
            zombie.setHealth(10.0F);
            player().setHealth(10.0F);
            console.handle("press overcomer");
            // The subordinate heals from 10 to 16 and the user from 10 to 14, for a cost of 1200
            // that leaves 300 of 1500.
            assertEquals(16.0F, zombie.getHealth());
            assertEquals(1, zombie.getEffect(TensuraMobEffects.STRENGTHEN.get()).getAmplifier());
            assertEquals(14.0F, player().getHealth());
            assertEquals(300.0D, energy(player()).getMagicule());
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.OVERCOMER.get());
        }
    }

    @Test
    void supporterAuraBuffsAlliesAndChargesEverySecond() {
        Zombie zombie = spawnSubordinate();
        try {
            learnSlotted(SkillRegistry.SUPPORTER.get());
            energy(player()).setMagicule(1000.0D);
            console.handle("toggle supporter");
            // Twenty ticks is one second, so exactly one charge is taken: 1000 minus 15 leaves
            // 985.
            String out = console.handle("tick 20");
            assertTrue(zombie.hasEffect(TensuraMobEffects.STRENGTHEN.get()));
            assertTrue(zombie.hasEffect(TensuraMobEffects.ALLY_BOOST.get()));
            assertTrue(zombie.hasEffect(TensuraMobEffects.SELF_REGENERATION.get()));
            assertTrue(out.contains("[action bar] Your aura supports 1 allies."), out);
            assertEquals(985.0D, energy(player()).getMagicule());
        } finally {
            zombie.discard();
            skills().forgetSkill(SkillRegistry.SUPPORTER.get());
        }
    }

    @Test
    void guideGainsBoostAndMagiculesFromNearbySubordinates() {
        Zombie zombie = spawnSubordinate();
        try {
            learnSlotted(SkillRegistry.GUIDE.get());
            energy(player()).setMagicule(1000.0D);
            console.handle("tick 100");
            assertTrue(player().hasEffect(TensuraMobEffects.ALLY_BOOST.get()));
            // one subordinate: score 2 * 20 + 25 magicules once every 100 ticks
            assertEquals(1065.0D, energy(player()).getMagicule());
        } finally {
            zombie.discard();
            // Ally Boost is removed by hand, because restoreState does not clear effects.
            player().removeEffect(TensuraMobEffects.ALLY_BOOST.get());
            skills().forgetSkill(SkillRegistry.GUIDE.get());
        }
    }
}
