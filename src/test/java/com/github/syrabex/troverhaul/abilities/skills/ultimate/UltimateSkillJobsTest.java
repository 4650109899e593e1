/*
 * Drives the ultimate skills through the shared host's console, one skill job per test, and checks
 * what each job does to the player, to spawned zombies and to the magicule pool. Before each test
 * the player's magicules, EP, spiritual health, position and rotation are saved, and the pool is
 * set to a fixed million. After each test, every skill learned through learn is forgotten and
 * every zombie from lookAtZombie is discarded. Laws, effects and ability slot 0 are then cleared
 * and the saved values written back. Costs are read with spent, which subtracts the remaining pool
 * from that fixed million, so it only measures cost after fillMagicules has run. Tests that need a
 * separate player log one in by name, drive it with "as", and log it out in a finally block.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ultimate skills' main jobs, each pressed, held or armed by the player on the started mod. */
class UltimateSkillJobsTest {
    /**
     * One host is kept across tests, so the player and world persist between them; anything a test
     * changes on the player has to be undone in restore.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    /**
     * Every test starts with exactly this pool, so spent reads the magicules used by the jobs run
     * since.
     */
    private static final double MAGICULES = 1.0E6D;
    private final Main console = new Main(HOST);
    private final ServerPlayer player = HOST.player();
    /**
     * The player's existence storage, read and written here for magicules, EP and spiritual
     * health.
     */
    private final IExistence energy = TensuraStorages.getExistenceFrom(player);
    /**
     * Skills learned through learn, so restore can forget exactly those and nothing else the
     * player holds.
     */
    private final List<ManasSkill> learned = new ArrayList<>();
    private final List<Zombie> spawned = new ArrayList<>();
    /**
     * The fields from here down hold the values captured by fillMagicules and written back by
     * restore.
     */
    private double magicules;
    private double ep;
    private double spiritualHealth;
    private Vec3 position;
    private float yRot;
    private float xRot;

    @BeforeEach
    void fillMagicules() {
        // The snapshot is taken before the pool is overwritten; in the other order restore would
        // put back MAGICULES instead of the player's own value.
        magicules = energy.getMagicule();
        ep = energy.getEP();
        spiritualHealth = energy.getSpiritualHealth();
        position = player.position();
        yRot = player.getYRot();
        xRot = player.getXRot();
        energy.setMagicule(MAGICULES);
    }

    @AfterEach
    void restore() {
        // Skills are forgotten first, so any attribute or law they granted is taken off before the
        // remaining state is reset.
        learned.forEach(SkillAPI.getSkillsFrom(player)::forgetSkill);
        spawned.forEach(Entity::discard);
        AmaltheaSkill.clearLaws(player);
        // The effects are copied first because removing effects while iterating the live
        // collection would modify it mid-loop.
        List.copyOf(player.getActiveEffects()).forEach(effect -> player.removeEffect(effect.getEffect()));
        // Zeroing the velocity before moveTo keeps a dash's leftover motion from carrying the
        // player off the restored spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.moveTo(position.x, position.y, position.z, yRot, xRot);
        // Unbinds slot 0, which the Susanoo test binds so that a bare press reaches that skill.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, null, 0);
        energy.setMagicule(magicules);
        energy.setEP(ep);
        energy.setSpiritualHealth(spiritualHealth);
        console.handle("tick 0");
    }

    /**
     * Learns the skill, records it for restore, and returns the live instance so a test can set
     * its mastery or read its cooldowns. orElseThrow fails the test at once if the skill was not
     * learned.
     */
    private ManasSkillInstance learn(ManasSkill skill) {
        SkillAPI.getSkillsFrom(player).learnSkill(skill);
        learned.add(skill);
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
    }

    /** A zombie spawned two blocks ahead and looked at. */
    private Zombie lookAtZombie() {
        console.handle("spawn minecraft:zombie");
        // Entity ids grow with each new entity, so the zombie with the highest id is the one just
        // spawned, even if older zombies are still in the level.
        Zombie zombie = (Zombie) player.level().getAllEntities().stream().filter(Zombie.class::isInstance)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
        spawned.add(zombie);
        // The look command turns the player toward the new zombie, which the targeted jobs below
        // rely on.
        console.handle("look minecraft:zombie");
        return zombie;
    }

    private double spent() {
        return MAGICULES - energy.getMagicule();
    }

    @Test
    void deusExMachinaReversesTheAlignmentTheShadowRaceGives() {
        // Umbral is a separate logged-in player, so its race and EP changes never touch the shared
        // player. The logout in finally keeps it out of later tests even when the assertion fails.
        console.handle("login Umbral");
        try {
            console.handle("as Umbral race shadow");
            console.handle("as Umbral learn deus_ex_machina");
            console.handle("as Umbral ep 1000000");
            String out = console.handle("as Umbral press deus_ex_machina alignment_reverse");
            assertTrue(out.contains("Umbral is thrown into chaos."), out);
        } finally {
            console.handle("logout Umbral");
        }
    }

    @Test
    void amaltheaEnactsTheSelectedLawOnceMastered() {
        ManasSkillInstance amalthea = learn(SkillRegistry.AMALTHEA.get());
        // Mastery is raised to its maximum before pressing, which is the state the test name
        // covers.
        amalthea.setMastery(amalthea.getMaxMastery());
        String received = console.handle("press amalthea law");
        assertTrue(received.contains("Law enacted: Reflection"), received);
        assertEquals(List.of("reflection"), AmaltheaSkill.activeLaws(player, true));
        assertTrue(AmaltheaSkill.hasRealWorldLaw(player, "reflection"));
        // Cost check: 1,000,000 minus the remaining pool must equal 20,000.
        assertEquals(20_000.0D, spent());
    }

    @Test
    void amaltheaIsEarnedWhenEPGrowsWithMegalomaniaMastered() {
        console.handle("login Sovereign");
        try {
            console.handle("as Sovereign learn megalomania");
            // Checking the EP echo confirms the 600,000 mark was set before mastery is raised.
            assertTrue(console.handle("as Sovereign ep 600000").contains("(EP 600000)"));
            console.handle("as Sovereign mastery megalomania 1500");
            // Raising EP again, now with Megalomania at mastery 1500, is the step expected to swap
            // the skills. Both lines must appear in the same output.
            String received = console.handle("as Sovereign ep 700000");
            assertTrue(received.contains("[Sovereign] You forgot [Megalomania].") && received.contains("[Sovereign] You learned [Amalthea]."), received);
        } finally {
            console.handle("logout Sovereign");
        }
    }

    @Test
    void rexLawModeRaisesTheRoyalDomainsLaws() {
        learn(SkillRegistry.REX.get());
        String received = console.handle("press rex law");
        assertTrue(received.contains("Royal Domain enabled: Dominion Crown"), received);
        // All four laws are listed in this exact order.
        assertEquals(List.of("sovereignty", "dominion", "tyranny", "reflection"), AmaltheaSkill.activeLaws(player, true));
        assertEquals(10_000.0D, spent());
    }

    @Test
    void mammonFlareWithNoTargetBuffsTheCastersAttack() {
        learn(SkillRegistry.MAMMON.get());
        energy.setSpiritualHealth(2000.0D); // the bonus is 7% of the target's spiritual health: +140
        double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        console.handle("press mammon flare");
        assertEquals(attack + 140.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1.0E-6D);
        // 2500 plus 280, which is twice the 140 bonus, as a tolerance-checked cost.
        assertEquals(2500.0D + 280.0D, spent(), 1.0E-6D);
        // Forgetting the skill mid-test checks that the attack bonus goes with it; restore forgets
        // it again from the learned list.
        SkillAPI.getSkillsFrom(player).forgetSkill(SkillRegistry.MAMMON.get());
        assertEquals(attack, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1.0E-6D);
    }

    @Test
    void asmodeusDrainTakesEpFromTheTargetLookedAt() {
        learn(SkillRegistry.ASMODEUS.get());
        Zombie zombie = lookAtZombie();
        IExistence target = TensuraStorages.getExistenceFrom(zombie);
        // Worked numbers: the target drops from 1000 to 600 EP and the caster gains the same 400,
        // which is 40% of the target's EP, for 250 magicules.
        target.setEP(1000.0D);
        console.handle("press asmodeus drain");
        assertEquals(600.0D, target.getEP());
        assertEquals(ep + 400.0D, energy.getEP());
        assertEquals(250.0D, spent());
    }

    @Test
    void hasturStarwindStrikesWhatItDashesThrough() {
        learn(SkillRegistry.HASTUR.get());
        Zombie zombie = lookAtZombie();
        // Places the zombie one block from the player along Z, in the dash's path, so the hold has
        // to pass through it.
        zombie.moveTo(player.getX(), player.getY(), player.getZ() + 1.0D, 0.0F, 0.0F);
        String received = console.handle("hold hastur 3 starwind_fusion");
        assertFalse(zombie.isAlive(), received);
        ManasSkillInstance hastur = SkillAPI.getSkillsFrom(player).getSkill(SkillRegistry.HASTUR.get()).orElseThrow();
        // The cooldown stored at index 0 must read 12 after the job.
        assertEquals(12, hastur.getCoolDown(0));
        assertEquals(3500.0D, spent());
    }

    @Test
    void tsukuyomiUltraAccelerationDashesAheadAndCutsThePath() {
        learn(SkillRegistry.TSUKUYOMI.get());
        Zombie zombie = lookAtZombie();
        // Level pitch so the dash runs flat.
        player.setXRot(0.0F);
        Vec3 start = player.position();
        console.handle("press tsukuyomi ultra_acceleration");
        // More than 90 blocks travelled, while the zombie stood two blocks ahead on that path.
        assertTrue(player.position().distanceTo(start) > 90.0D, player.position() + " from " + start);
        assertFalse(zombie.isAlive());
    }

    @Test
    void tsukuyomiDismissesTheCloneItSwappedWithAndANewPressMakesOne() {
        learn(SkillRegistry.TSUKUYOMI.get());
        // First press creates the clone; after the cooldown a second press swaps places with it,
        // and a sneaking press dismisses it.
        console.handle("press tsukuyomi parallel_existence");
        console.handle("tick 900"); // the 45-second cooldown
        String swapped = console.handle("press tsukuyomi parallel_existence");
        assertTrue(swapped.contains("Swapped places with your parallel existence."), swapped);
        console.handle("tick 900");
        try {
            // Sneaking selects the dismiss outcome of the same press; finally turns it off so
            // later presses are not affected.
            console.handle("sneak on");
            String dismissed = console.handle("press tsukuyomi parallel_existence");
            assertTrue(dismissed.contains("Your parallel existence was dismissed."), dismissed);
        } finally {
            console.handle("sneak off");
        }
        // No clone entity may remain anywhere in the level after dismissal.
        assertEquals(0L, player.level().getAllEntities().stream().filter(CloneEntity.class::isInstance).count());
        energy.setMagicule(MAGICULES); // the swap left the player the clone's pool
        console.handle("press tsukuyomi parallel_existence");
        assertEquals(1L, player.level().getAllEntities().stream().filter(CloneEntity.class::isInstance).count());
    }

    @Test
    void amaterasuBlackFlameBurnsTheTargetLookedAt() {
        learn(SkillRegistry.AMATERASU.get());
        Zombie zombie = lookAtZombie();
        // A 1000 base max health leaves room to measure the hit: 1000 down to 820 is 180 damage.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        zombie.setHealth(1000.0F);
        console.handle("press amaterasu haze_black_flame");
        assertEquals(820.0F, zombie.getHealth(), 1.0E-3F);
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN)));
        assertTrue(zombie.getRemainingFireTicks() > 0);
        assertEquals(4000.0D, spent());
    }

    @Test
    void deusExMachinaParadoxTurnsTheCastersDebuffsIntoBuffs() {
        learn(SkillRegistry.DEUS_EX_MACHINA.get());
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        console.handle("press deus_ex_machina inverted_paradox_buff");
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));
        // 20 × 60 × 60 = 72,000 ticks, one hour at 20 ticks per second.
        assertEquals(20 * 60 * 60, player.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
        assertEquals(5000.0D, spent());
    }

    @Test
    void worldMapInstantMotionBlinksToTheBlockLookedAt() {
        learn(SkillRegistry.WORLD_MAP.get());
        // The wall is placed 30 blocks along +Z at eye height. The try below sets yaw 0, which
        // faces +Z in Minecraft, and level pitch, so the look ray meets it.
        BlockPos wall = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ() + 30.0D);
        player.level().setBlockAndUpdate(wall, Blocks.GRASS_BLOCK.defaultBlockState());
        try {
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            console.handle("press world_map instant_motion");
            BlockPos face = wall.offset(0, 0, -1);
            // Expected landing: the x and z centre of the block just in front of the wall, at that
            // block's base y.
            assertEquals(new Vec3(face.getCenter().x, face.getY(), face.getCenter().z), player.position());
        } finally {
            // The wall is removed even on failure so it never blocks later tests.
            player.level().removeBlock(wall, false);
        }
    }

    @Test
    void susanooChaoticFateCutsTheMaxHealthOfWhatItHits() {
        learn(SkillRegistry.SUSANOO.get());
        // Binding Susanoo to slot 0 lets the bare "press susanoo" line reach it; restore clears
        // the binding.
        TensuraStorages.getAbilityFrom(player).setAbilitySlot(0, SkillRegistry.SUSANOO.get(), 0);
        Zombie zombie = lookAtZombie();
        String received = console.handle("press susanoo");
        assertTrue(received.contains("Chaotic Fate armed."), received);
        // A player hit after arming; a zombie's default max health of 20 drops by 7 to 13.
        zombie.hurt(player.damageSources().playerAttack(player), 2.0F);
        assertEquals(20.0D - 7.0D, zombie.getMaxHealth(), 1.0E-6D);
    }
}
