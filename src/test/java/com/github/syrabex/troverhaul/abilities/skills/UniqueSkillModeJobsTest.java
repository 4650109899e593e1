/*
 * Runs unique-skill modes through the console against one shared host player and checks the
 * results. Most tests learn a skill, spawn a zombie and turn toward it, then press a mode. They
 * then check the reply text, effects on the target or the player, magicules spent from a 100000
 * baseline, and cooldowns. Because HOST is static, every test acts on the same player and world.
 * saveState and restore therefore snapshot and undo skills, entities, effects, energy pools, held
 * item, sneaking, motion, position, the open screen and ability slot 0 around each test.
 * Multi-player tests also log their extra players out in a finally block.
 */
package com.github.syrabex.troverhaul.abilities.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.registry.ModEffects;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Eleven more unique skills' jobs, each pressed in its mode by the player on the console. */
class UniqueSkillModeJobsTest {
    /**
     * Started once and shared by every test. JUnit builds a new instance per test, so the fields
     * below are rebuilt each time but still refer to this one player.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    /**
     * Each command returns the console's text output, which the tests search with contains.
     */
    private final Main console = new Main(HOST);
    private final ServerPlayer player = HOST.player();
    private final IExistence energy = TensuraStorages.getExistenceFrom(player);
    /**
     * Keyed by skill id. restore uses the keys to tell which skills a test added and the stored
     * NBT to reset the others.
     */
    private final Map<ResourceLocation, CompoundTag> skillsBefore = new HashMap<>();
    /**
     * A set of the entity objects themselves. Any entity in the player's level that is missing
     * from it at restore time is discarded.
     */
    private final Set<Entity> entitiesBefore = new HashSet<>();
    /**
     * Effects are kept by holder rather than by instance, so an effect the player already had
     * survives restore even if a test changed its amplifier or duration.
     */
    private final Set<Holder<MobEffect>> effectsBefore = new HashSet<>();
    /**
     * These values are read in saveState and written back in restore.
     */
    private double magicules;
    private double maxMagicules;
    private double maxAura;
    private Vec3 position;
    private float yRot;
    private float xRot;

    @BeforeEach
    void saveState() {
        // The skills are recorded before the EP changes below, so restore returns to the state the
        // test started from.
        SkillAPI.getSkillsFrom(player).getLearnedSkills().forEach(instance -> skillsBefore.put(instance.getSkillId(), instance.toNBT()));
        player.level().getAllEntities().forEach(entitiesBefore::add);
        player.getActiveEffects().forEach(effect -> effectsBefore.add(effect.getEffect()));
        console.handle("tick 0"); // what the player received before this test is read here
        magicules = energy.getMagicule();
        // The base maxima are saved because setBaseMaxEP below overwrites them; restore sets them
        // back through setMaxMagicule and setMaxAura.
        maxMagicules = EnergyHelper.getBaseMaxMagicule(player);
        maxAura = EnergyHelper.getBaseMaxAura(player);
        position = player.position();
        yRot = player.getYRot();
        xRot = player.getXRot();
        EnergyHelper.setBaseMaxEP(player, 1.0E6D);
        // Every cost assertion subtracts from this value. For example, Responder's follow mode
        // expects 100000 - 1500 = 98500.
        energy.setMagicule(100_000.0D);
    }

    @AfterEach
    void restore() {
        // Skills the test added are forgotten first, so the deserialize loop only meets skills
        // that have a saved NBT entry and never gets null from skillsBefore.
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // toList materialises the selection before forgetSkill runs, so the learned-skill
        // collection isn't changed while it is being streamed.
        skills.getLearnedSkills().stream().filter(instance -> !skillsBefore.containsKey(instance.getSkillId())).toList()
                .forEach(instance -> skills.forgetSkill(instance.getSkill()));
        // Skills learned before this test get back their mastery, cooldowns and data.
        skills.getLearnedSkills().forEach(instance -> instance.deserialize(skillsBefore.get(instance.getSkillId())));
        // The entity list is copied because discard removes entities from the level while the loop
        // is running.
        List.copyOf(player.level().getAllEntities()).forEach(entity -> {
            if (!entitiesBefore.contains(entity)) entity.discard();
        });
        EnergyHelper.setMaxMagicule(player, maxMagicules);
        EnergyHelper.setMaxAura(player, maxAura);
        energy.setMagicule(magicules);
        // The new effects are collected into a list before any removal, for the same reason as the
        // skill loop above.
        player.getActiveEffects().stream().map(MobEffectInstance::getEffect).filter(effect -> !effectsBefore.contains(effect)).toList()
                .forEach(player::removeEffect);
        // The player is returned to an empty main hand, no sneaking, no motion and the saved
        // position and rotation. Any open screen is closed and ability slot 0, which some tests
        // assign, is cleared.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        player.setDeltaMovement(Vec3.ZERO);
        player.moveTo(position.x, position.y, position.z, yRot, xRot);
        Minecraft.getInstance().setScreen(null);
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, null, 0);
    }

    /**
     * The lookup uses the troverhaul namespace. orElseThrow fails the test at once if the learn
     * command did not add the skill.
     */
    private ManasSkillInstance learn(String skill) {
        console.handle("learn " + skill);
        return SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.fromNamespaceAndPath("troverhaul", skill)).orElseThrow();
    }

    /** Spawns a zombie ahead of the player and turns the player to look at it. */
    private Zombie lookAtZombie() {
        // The spawn command's output isn't parsed; the new zombie is found afterwards by
        // newestZombie.
        console.handle("spawn minecraft:zombie");
        console.handle("look 1");
        return newestZombie();
    }

    private Zombie newestZombie() {
        // Takes the zombie with the highest entity id as the most recently spawned, since the game
        // hands out ids in increasing order. It throws if there is no zombie in the level.
        return (Zombie) player.level().getAllEntities().stream().filter(Zombie.class::isInstance)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
    }

    /** The temporary creations the player owns. */
    private List<LivingEntity> creations() {
        // Only living entities whose persistent data holds a TempOwner UUID equal to the player's
        // are kept. The hasUUID check comes first, so entities without the key are skipped rather
        // than read.
        return player.level().getAllEntities().stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast)
                .filter(e -> e.getPersistentData().hasUUID("Troverhaul.Unique.TempOwner")
                        && e.getPersistentData().getUUID("Troverhaul.Unique.TempOwner").equals(player.getUUID()))
                .toList();
    }

    @Test
    void responderMindControlsAWeakerMobIntoFollowing() {
        ManasSkillInstance responder = learn("responder");
        Zombie zombie = lookAtZombie();
        String out = console.handle("press responder follow");
        // The full output is passed as the failure message so that a mismatch shows what the
        // console replied.
        assertTrue(out.contains("Zombie now follows you."), out);
        assertTrue(zombie.hasEffect(TensuraMobEffects.MIND_CONTROL.get()));
        assertEquals(player.getUUID(), TensuraStorages.getExistenceFrom(zombie).getTemporaryOwner());
        assertEquals("follow", zombie.getPersistentData().getString(SubordinateHelper.COMMAND_KEY));
        // Following costs 1500 magicules and puts mode 1 on a 45 cooldown.
        assertEquals(100_000.0D - 1500.0D, energy.getMagicule());
        assertEquals(45, responder.getCoolDown(1));
    }

    @Test
    void spiralBodyPierceDashEmpowersThePlayerAndHitsTheMobAhead() {
        ManasSkillInstance spiral = learn("spiral_body");
        Zombie zombie = lookAtZombie();
        console.handle("press spiral_body pierce_dash");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "health " + zombie.getHealth());
        // Pierce dash gives Spearhead at amplifier 1 and Severance Blade at amplifier 0, alongside
        // vanilla Speed.
        assertEquals(1, player.getEffect(TensuraMobEffects.SPEARHEAD.get()).getAmplifier());
        assertEquals(0, player.getEffect(TensuraMobEffects.SEVERANCE_BLADE.get()).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertEquals(100_000.0D - 1800.0D, energy.getMagicule());
        assertEquals(25, spiral.getCoolDown(0));
    }

    @Test
    void paranoiaCreatesTwoMirrorCopiesAroundTheTarget() {
        learn("paranoia");
        Zombie zombie = lookAtZombie();
        console.handle("press paranoia creation");
        List<LivingEntity> mirrors = creations();
        assertEquals(2, mirrors.size());
        assertTrue(mirrors.stream().allMatch(Zombie.class::isInstance));
        // Each copy is named after its source mob, so a zombie yields "Mirror Zombie".
        assertEquals("Mirror Zombie", mirrors.getFirst().getCustomName().getString());
        // Paranoia leaves Fear at amplifier 1 on the source mob; Megalomania's reflect_desire
        // gives amplifier 2.
        assertEquals(1, zombie.getEffect(TensuraMobEffects.FEAR.get()).getAmplifier());
        assertEquals(100_000.0D - 5000.0D, energy.getMagicule());

        // Orders from the creations screen: Attack needs a mob the player hurt; a gone creation takes none.
        console.handle("press paranoia command");
        console.handle("click Mirror Zombie");
        // Nothing in this test has hurt a mob, so Attack finds no target.
        assertTrue(console.handle("click Attack").contains("There is no target to attack."));
        console.handle("press paranoia command");
        console.handle("click Mirror Zombie");
        // The copies are discarded after the creation has been chosen on the screen, so the next
        // click must handle an entry that is gone.
        mirrors.forEach(Entity::discard);
        assertTrue(console.handle("click Attack").contains("That creation is no longer available."));
    }

    @Test
    void portfolioRecordsAMobAndSummonsItsCopy() {
        learn("portfolio");
        lookAtZombie();
        String recorded = console.handle("press portfolio record");
        // Recording fills slot 1 first when the portfolio is empty.
        assertTrue(recorded.contains("Slot 1: recorded Zombie."), recorded);
        console.handle("press portfolio summon");
        List<LivingEntity> copies = creations();
        assertEquals(1, copies.size());
        assertEquals("Copy of Zombie", copies.getFirst().getCustomName().getString());
        // A fresh copy is given the "protect" order and Strengthen.
        assertEquals("protect", copies.getFirst().getPersistentData().getString("Troverhaul.Unique.MirrorOrder"));
        assertTrue(copies.getFirst().hasEffect(TensuraMobEffects.STRENGTHEN.get()));
    }

    @Test
    void megalomaniaReflectsTheTargetsDesires() {
        ManasSkillInstance megalomania = learn("megalomania");
        Zombie zombie = lookAtZombie();
        String out = console.handle("press megalomania reflect_desire");
        assertTrue(out.contains("You read the desires of Zombie."), out);
        assertTrue(zombie.hasEffect(ModEffects.MIRROR_ILLUSION));
        assertEquals(2, zombie.getEffect(TensuraMobEffects.FEAR.get()).getAmplifier());
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS));
        assertTrue(zombie.hasEffect(TensuraMobEffects.FRAGILITY.get()));
        assertEquals(80, megalomania.getCoolDown(0));
    }

    @Test
    void megalomaniaReleasesAPlayerWhoWalkedIntoTheMirrorBackOut() {
        learn("megalomania");
        // A second player logs in; the finally block logs them out and brings the shared player
        // back out of the Mirror World even if an assertion fails.
        console.handle("login Bob");
        try {
            console.handle("as Bob learn megalomania");
            console.handle("as Bob ep 100000");
            // Each player presses mirror_travel before the trap is cast, the second player first.
            console.handle("as Bob press megalomania mirror_travel");
            console.handle("press megalomania mirror_travel");
            console.handle("look Bob");
            assertTrue(console.handle("press megalomania trap").contains("Trapped Bob in the Mirror World."));
            console.handle("look Bob");
            assertTrue(console.handle("press megalomania release").contains("Released Bob from the Mirror World."));
            // The check reads the second player's current dimension after release, expecting the
            // overworld.
            assertEquals(Level.OVERWORLD, HOST.server().getPlayerList().getPlayerByName("Bob").level().dimension());
        } finally {
            // The toggle runs only while the shared player is still in the Mirror World, so later
            // tests begin in the normal world.
            if (MirrorWorld.isMirrorWorld(player.level())) MirrorWorld.toggle(player);
            console.handle("logout Bob");
        }
    }

    @Test
    void carnationRecallsAFamilyMobLeftInTheMirrorWorld() {
        ManasSkillInstance carnation = learn("carnation");
        // Binding and teleporting family members are used here at full Carnation mastery.
        carnation.setMastery(carnation.getMaxMastery());
        learn("portfolio");
        learn("responder");
        console.handle("ep 1000000");
        // The zombie is spawned after this travel, in the dimension the player is then in, and is
        // bound to the family there.
        console.handle("press portfolio mirror_travel");
        Zombie zombie = lookAtZombie();
        try {
            console.handle("press responder");
            console.handle("press carnation carnation.bind_family");
            console.handle("tick 1000");
            // The player travels back before recalling, so the recall has to bring the zombie
            // across dimensions.
            console.handle("press portfolio mirror_travel");
            String out = console.handle("press carnation carnation.teleport_family");
            assertTrue(out.contains("Teleported 1 family mobs to you."), out);
            assertEquals(Level.OVERWORLD, zombie.level().dimension());
        } finally {
            // restore only discards entities in the player's current level, so this zombie is
            // discarded here whichever dimension it ends up in.
            zombie.discard();
        }
    }

    @Test
    void carnationIsolationCleansesTheCastersHarmfulEffects() {
        ManasSkillInstance carnation = learn("carnation");
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        // Mode 3 is pressed by index; it removes the poison, costs 2500 magicules and sets
        // cooldown slot 3 to 50.
        console.handle("press carnation 3");
        assertFalse(player.hasEffect(MobEffects.POISON));
        assertEquals(100_000.0D - 2500.0D, energy.getMagicule());
        assertEquals(50, carnation.getCoolDown(3));
    }

    @Test
    void carnationTransfersToAMemberPastTheUniqueLimitAfterTheMemberReadsAResetScroll() {
        ManasSkillInstance carnation = learn("carnation");
        carnation.setMastery(carnation.getMaxMastery()); // a mastered Carnation may transfer skills
        learn("responder");
        learn("looter");
        learn("planner");
        learn("scavenger");
        console.handle("ep 1000000");
        console.handle("login Reader");
        try {
            // Reader gets its own EP before being bound.
            console.handle("as Reader ep 400000");
            console.handle("look Reader");
            console.handle("press responder");
            assertTrue(console.handle("press carnation carnation.bind_family").contains("Reader was bound to your family."));
            assertTrue(transferToReader("Looter").contains("Transferred [Looter] to Reader."));
            assertTrue(transferToReader("Planner").contains("Transferred [Planner] to Reader."));
            assertTrue(transferToReader("Responder").contains("Transferred [Responder] to Reader."));
            String refused = transferToReader("Scavenger");
            // After three unique skills have been transferred, the fourth is refused with a limit
            // of 3.
            assertTrue(refused.contains("Reader has reached the Unique Skills transfer limit (3)."), refused);
            console.handle("as Reader give tensura:reset_scroll");
            assertTrue(console.handle("as Reader use").contains("(used Reset Scroll)"));
            ServerPlayer reader = HOST.server().getPlayerList().getPlayerByName("Reader");
            // An empty main hand shows the scroll was used up.
            assertTrue(reader.getMainHandItem().isEmpty());
            // Looter, transferred earlier, is gone from Reader, which is what frees room under the
            // limit.
            assertTrue(SkillAPI.getSkillsFrom(reader).getSkill(SkillRegistry.LOOTER.get()).isEmpty());
            // Reader is bound again after the scroll before the fourth transfer is tried.
            assertTrue(console.handle("press carnation carnation.bind_family").contains("Reader was bound to your family."));
            String accepted = transferToReader("Scavenger");
            assertTrue(accepted.contains("Transferred [Scavenger] to Reader."), accepted);
        } finally {
            console.handle("logout Reader");
        }
    }

    /** Transfers a unique skill to Reader on Carnation's transfer screen, once the last transfer's cooldown is over. */
    private String transferToReader(String skill) {
        // Each call ticks first, including the first transfer. It then walks the screen from the
        // member, to Skills, to Unique Skills, to the skill, and returns the last click's reply.
        console.handle("tick 24000");
        console.handle("press carnation carnation.transfer_skill");
        console.handle("click Reader");
        console.handle("click Skills");
        console.handle("click Unique Skills");
        return console.handle("click [" + skill + "]");
    }

    @Test
    void carnationBackOnAFullListOfUniqueSkillsGoesBackWithoutTransferring() {
        ManasSkillInstance carnation = learn("carnation");
        carnation.setMastery(carnation.getMaxMastery());
        // Eight unique skills plus Carnation fill the Unique Skills list, so Back sits just past a
        // full last row.
        for (String skill : List.of("guide", "leader", "looter", "manufacturer", "planner", "responder", "scavenger", "supporter")) learn(skill);
        console.handle("ep 1000000");
        console.handle("login Bob");
        try {
            console.handle("as Bob ep 400000");
            console.handle("look Bob");
            console.handle("press responder");
            assertTrue(console.handle("press carnation carnation.bind_family").contains("Bob was bound to your family."));
            console.handle("press carnation carnation.transfer_skill");
            console.handle("click Bob");
            console.handle("click Skills");
            console.handle("click Unique Skills");
            String out = console.handle("click Back"); // Back lies just below the list's last row
            assertFalse(out.contains("Transferred"), out);
            // The screen still shows the Unique Skills list after Back, and no transfer message
            // appeared.
            assertTrue(console.handle("screen").contains("[Unique Skills]"));
        } finally {
            console.handle("logout Bob");
        }
    }

    @Test
    void leaderRalliesNearbySubordinates() {
        learn("leader");
        console.handle("spawn minecraft:zombie");
        Zombie ally = newestZombie();
        // Setting a permanent owner makes the zombie count as the player's subordinate without any
        // skill being used.
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(player.getUUID());
        String out = console.handle("press leader rally");
        assertTrue(out.contains("1 allies rally to your side."), out);
        // Rally gives each ally Strengthen at amplifier 1 plus Ally Boost, for 3000 magicules.
        assertEquals(1, ally.getEffect(TensuraMobEffects.STRENGTHEN.get()).getAmplifier());
        assertTrue(ally.hasEffect(TensuraMobEffects.ALLY_BOOST.get()));
        assertEquals(100_000.0D - 3000.0D, energy.getMagicule());
    }

    @Test
    void scavengerConsumesTheHeldToolForEnergy() {
        learn("scavenger");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // The current maximum is read, not the base maximum, because the gain is checked against
        // it.
        double maxMagicules = EnergyHelper.getMaxMagicule(player);
        String out = console.handle("press scavenger consume");
        // A common tool is worth 250 EP plus 8 for each of its 250 points of durability left.
        assertTrue(out.contains("Consumed Iron Sword for 2250 EP."), out);
        assertTrue(player.getMainHandItem().isEmpty());
        // A quarter goes to each reservoir pool, and an eighth to each of the four stat gains.
        assertEquals(maxMagicules + 2250.0D / 8.0D, EnergyHelper.getMaxMagicule(player));
    }

    @Test
    void imitatorRecordsTwoFormsAndTransformsIntoTheOneChosenOnItsSlotScreen() {
        learn("imitator");
        // The library is fetched once and read later to check the active disguise.
        ImitationLibraryCapability library = ImitationLibraryCapability.get(player);
        try {
            lookAtZombie();
            assertTrue(recordInto("[1]").contains("Recorded form saved to slot 1"));
            console.handle("tick 400"); // the record cooldown, 20 seconds
            console.handle("spawn minecraft:ravager");
            console.handle("look minecraft:ravager");
            assertTrue(recordInto("[2]").contains("Recorded form saved to slot 2"));
            console.handle("press imitator transform");
            console.handle("click [2]");
            // The Select reply and the next 60 ticks' output are joined, because "Imitation
            // complete." may only appear after some of those ticks.
            String out = console.handle("click Select") + console.handle("tick 60");
            assertTrue(out.contains("Imitation complete."), out);
            assertEquals(ResourceLocation.parse("minecraft:ravager"), library.getActive().disguiseType);
            assertTrue(console.handle("key key.troverhaul.imitator_revert").contains("Reverted to your own form."));
            assertNull(library.getActive());
            // After clearing, slot 2 shows Empty on the transform screen, which proves the
            // recorded forms were removed.
            console.handle("/imitator clear all");
            console.handle("press imitator transform");
            assertTrue(console.handle("screen").contains("[2] Empty"));
        } finally {
            // Reverting and clearing in finally keeps the shared player from staying disguised or
            // keeping recorded forms into later tests.
            ImitatorRuntime.forceRevert(player, false);
            console.handle("/imitator clear all");
        }
    }

    @Test
    void imitatorTransformsIntoASeenFormListedBelowItsSavedSlots() {
        learn("imitator");
        ImitationLibraryCapability library = ImitationLibraryCapability.get(player);
        try {
            lookAtZombie();
            console.handle("tick 40"); // a passive impression of the mob in sight
            console.handle("press imitator transform");
            console.handle("click [1]");
            // Seen forms are listed below the saved slots, so the list is scrolled before the seen
            // zombie can be clicked.
            console.handle("wheel down 40");
            console.handle("click [Seen] Zombie");
            String out = console.handle("click Select") + console.handle("tick 60");
            assertTrue(out.contains("Imitation complete."), out);
            assertEquals(ResourceLocation.parse("minecraft:zombie"), library.getActive().disguiseType);
        } finally {
            ImitatorRuntime.forceRevert(player, false);
            console.handle("/imitator clear all");
        }
    }

    /** Holds Imitator's record mode on the mob in sight, then picks the slot on the screen that opens. */
    private String recordInto(String slot) {
        // Returns the Select click's reply, which names the slot the form was saved to.
        console.handle("hold imitator 41 record");
        console.handle("click " + slot);
        return console.handle("click Select");
    }

    @Test
    void manufacturerGivesChantSpeedWhileLearned() {
        // The attribute is read before learning so the asserted gain is relative to whatever the
        // player already has.
        double chantSpeed = player.getAttributeValue(TensuraAttributes.CHANT_SPEED);
        learn("manufacturer");
        // One tick passes before the bonus is checked.
        console.handle("tick 1");
        assertEquals(chantSpeed + 1023.0D, player.getAttributeValue(TensuraAttributes.CHANT_SPEED));
        SkillAPI.getSkillsFrom(player).forgetSkill(SkillRegistry.MANUFACTURER.get());
        // After forgetSkill the value is checked straight away, with no tick, and must be back to
        // its earlier level.
        assertEquals(chantSpeed, player.getAttributeValue(TensuraAttributes.CHANT_SPEED));
    }

    @Test
    void manufacturerCreatesAHostMagicChosenOnItsScreen() {
        ManasSkillInstance manufacturer = learn("manufacturer");
        // The skill is put in ability slot 0; restore clears that slot afterwards.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, manufacturer.getSkill(), 0);
        assertTrue(console.handle("press manufacturer magic_creation").contains("[screen opened: Magic Creation"));
        GuiGraphics graphics = new GuiGraphics();
        // The screen is rendered at mouse position -1, -1 into a fresh GuiGraphics whose drawn()
        // list records each draw in order.
        Minecraft.getInstance().screen.render(graphics, -1, -1, 0.0F);
        // The background is drawn first and only then: not again over the panel.
        assertEquals(1, graphics.drawn().stream().filter(graphics.drawn().get(0)::equals).count());
        console.handle("click Fire Bolt [Flame]");
        String out = console.handle("click Create");
        assertTrue(out.contains("Created Fire Bolt."), out);
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.fromNamespaceAndPath("tensura", "fire_bolt")).isPresent());
        // One creation gives 20 mastery and a 600 cooldown on mode 0.
        assertEquals(20.0D, manufacturer.getMastery());
        assertEquals(600, manufacturer.getCoolDown(0));
        assertEquals(100_000.0D, energy.getMagicule()); // creating costs no magicules
    }

    @Test
    void plannerCarriesOutThePlanSavedOnItsScreen() {
        ManasSkillInstance planner = learn("planner");
        planner.setMastery(planner.getMaxMastery()); // a mastered Planner may plan unique skills
        ManasSkillInstance leader = learn("leader");
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, planner.getSkill(), 0);
        // Pressing while sneaking opens the plan editor; the later press without sneaking carries
        // out the saved plan.
        player.setShiftKeyDown(true);
        console.handle("press planner");
        // The available skills are listed by name, five to a page: page on to Leader's modes.
        for (int page = 0; page < 20 && !console.handle("screen").contains("Leader / Rally"); page++) {
            console.handle("click >");
        }
        console.handle("click Leader / Rally");
        console.handle("click Add");
        String saved = console.handle("click Save Plan");
        assertTrue(saved.contains("Plan saved with 1 entries."), saved);
        player.setShiftKeyDown(false);
        String out = console.handle("press planner");
        // The rally reply and the plan summary both appear in a single press's output.
        assertTrue(out.contains("allies rally to your side.") && out.contains("Carried out 1 plan entries."), out);
        // Leader's mode 0 cooldown of 90 shows the planned rally ran as a real use of the skill.
        assertEquals(90, leader.getCoolDown(0));
        assertEquals(100_000.0D - 3000.0D - 1500.0D, energy.getMagicule()); // Leader's cost plus half again for the plan
    }
}
