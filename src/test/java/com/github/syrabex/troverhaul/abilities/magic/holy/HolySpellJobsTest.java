/*
 * Drives each holy spell end to end through the host's player and console, as a player casts it.
 * becomeAnApostle runs once before any test: it enlarges the prayer network, fills the player's
 * magicules, follows Luminous, adds faith and prays, then checks that all fourteen spells were
 * learned, since casting needs each learned skill instance. Each test casts one spell by holding
 * its key for its chant, then checks health, effects, damage or cooldown. The player is shared by
 * all tests, so restorePlayer wipes spell effects, status effects and lost health after each one.
 * renounce forgets the spells and writes back the saved scale, magicules and grace.
 */
package com.github.syrabex.troverhaul.abilities.magic.holy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithService;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulHolyMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The holy spells, cast as a player casts them: follow a deity, pray to learn the spells, hold a
 * spell's key through its chant and release it. High Heal and Great High Heal take Healing's heal
 * path with other shares and targets, and Holy Rays takes Holy Bell's damage-the-hostiles-around
 * path with another radius and amount, so they get no test of their own.
 */
class HolySpellJobsTest {
    /**
     * Supplies the server and the player that every test acts on; being static, all tests in the
     * class see the same player and world.
     */
    private static final StandInLoader HOST = StandInLoader.startShared();
    /**
     * Turns text commands into text replies; the replies are passed as assertion messages so a
     * failure shows what the game answered.
     */
    private static final Main CONSOLE = new Main(HOST);
    /**
     * Deity id used for the grace lookups and the refund; the follow command names the same deity
     * in lower case.
     */
    private static final String LUMINOUS = "troverhaul:luminous";
    /**
     * Each spell that praying must teach: setup asserts each one is learned, and teardown forgets
     * each one.
     */
    private static final List<DeferredHolder<ManasSkill, HolySpellMagic>> SPELLS = List.of(
            TroverhaulHolyMagics.HEALING, TroverhaulHolyMagics.RECOVERY, TroverhaulHolyMagics.TURN_UNDEAD,
            TroverhaulHolyMagics.PURIFICATION, TroverhaulHolyMagics.HOLY_WARD, TroverhaulHolyMagics.HOLY_BELL,
            TroverhaulHolyMagics.HOLY_CANNON, TroverhaulHolyMagics.HIGH_HEAL, TroverhaulHolyMagics.REGENERATION,
            TroverhaulHolyMagics.HOLY_FIELD, TroverhaulHolyMagics.HOLY_RAYS, TroverhaulHolyMagics.GREAT_HIGH_HEAL,
            TroverhaulHolyMagics.DISINTEGRATION, TroverhaulHolyMagics.HOLY_ARK);
    /**
     * Values from before setup, written back by renounce so code run after this class sees the
     * original scale, magicule pool and deity grace.
     */
    private static double networkScale;
    private static double magicules;
    private static double grace;

    /** Follow Luminous, be raised to Apostle by an operator, pray: every spell is taught. */
    @BeforeAll
    static void becomeAnApostle() {
        // Saved before it is overwritten below, so renounce can put it back.
        networkScale = HolyFaithService.config().networkComputationScale;
        // A vast prayer network: the miracles need 5000 computation, one follower gives the scale.
        HolyFaithService.config().networkComputationScale = 100_000.0D;
        magicules = TensuraStorages.getExistenceFrom(player()).getMagicule();
        // A million magicules so that no chant in any test fails for lack of magicules.
        TensuraStorages.getExistenceFrom(player()).setMagicule(1.0E6D);
        // Read before following and praying, so renounce can refund exactly what the prayer spent;
        // for example 100 before and 40 after gives a refund of 60.
        grace = HolyFaithService.availableGrace(HOST.server(), LUMINOUS);
        CONSOLE.handle("/troverhaul holy follow luminous");
        // 50000 faith, granted through the operator command to the player's profile name, is what
        // lets the prayer below reach the APOSTLE rank checked next.
        CONSOLE.handle("/troverhaul holy admin add_faith " + player().getGameProfile().getName() + " 50000");
        String prayed = CONSOLE.handle("/troverhaul holy pray");
        assertTrue(prayed.contains("APOSTLE"), prayed);
        for (DeferredHolder<ManasSkill, HolySpellMagic> spell : SPELLS) {
            // Fails with the spell's id if the prayer left any spell untaught, since instance()
            // would otherwise throw later with a less useful message.
            assertTrue(SkillAPI.getSkillsFrom(player()).getSkill(spell.get()).isPresent(), spell.getId() + " not taught");
        }
    }

    @AfterAll
    static void renounce() {
        // Spells are forgotten before renouncing, so the player keeps none of them once this class
        // ends.
        SPELLS.forEach(spell -> SkillAPI.getSkillsFrom(player()).forgetSkill(spell.get()));
        CONSOLE.handle("/troverhaul holy renounce");
        CONSOLE.handle("tick 0");
        HolyFaithService.config().networkComputationScale = networkScale;
        TensuraStorages.getExistenceFrom(player()).setMagicule(magicules);
        // Refunds the difference between the saved grace and the current grace, bringing Luminous
        // back to its level from before setup.
        HolyFaithService.refundGrace(HOST.server(), LUMINOUS,
                grace - HolyFaithService.availableGrace(HOST.server(), LUMINOUS));
    }

    @AfterEach
    void restorePlayer() {
        // Clears the stored holy spell state, so lasting spells such as Holy Ward or Regeneration
        // cannot change the numbers in the next test.
        player().getPersistentData().remove("Troverhaul.HolySpellEffects");
        // Iterates over a copy, because removeEffect changes the live collection of active effects
        // while it is being walked.
        List.copyOf(player().getActiveEffects()).forEach(effect -> player().removeEffect(effect.getEffect()));
        player().setHealth(player().getMaxHealth());
    }

    private static ServerPlayer player() {
        return HOST.player();
    }

    /**
     * orElseThrow fails the calling test if the spell is not learned, instead of returning an
     * empty result.
     */
    private static ManasSkillInstance instance(DeferredHolder<ManasSkill, HolySpellMagic> spell) {
        return SkillAPI.getSkillsFrom(player()).getSkill(spell.get()).orElseThrow();
    }

    /** Holds the spell's key for its whole chant (plus extra ticks), then releases it. */
    private static String cast(DeferredHolder<ManasSkill, HolySpellMagic> spell, int extraTicks) {
        // The chant length comes from the spell itself, for this instance and player, so the hold
        // always lasts exactly the chant plus extraTicks.
        int chant = spell.get().getCastingTime(instance(spell), player());
        return CONSOLE.handle("hold " + spell.getId() + " " + (chant + extraTicks));
    }

    /**
     * Picks the entity of the given class with the highest id, which is the one just spawned; for
     * example, with zombies of ids 12 and 40 it returns 40.
     */
    private static <T extends Entity> T spawn(String type, Class<T> kind) {
        CONSOLE.handle("spawn " + type);
        return player().level().getAllEntities().stream().filter(kind::isInstance).map(kind::cast)
                .max(Comparator.comparingInt(Entity::getId)).orElseThrow();
    }

    private static boolean suppressed(LivingEntity entity) {
        // Movement interference is the hold that Holy Field, Disintegration and Holy Ark put on
        // their targets; the effect is wrapped as a holder for hasEffect.
        return entity.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.MOVEMENT_INTERFERENCE.get()));
    }

    @Test
    void healingRestoresFifteenPercentOfTheCastersHealth() {
        player().setHealth(10.0F);
        String reply = cast(TroverhaulHolyMagics.HEALING, 0);
        // With a maximum of 20, the heal is 10 + 20 * 0.15 = 13.
        assertEquals(10.0F + player().getMaxHealth() * 0.15F, player().getHealth(), 1.0E-4F, reply);
        // Cooldown slot 0 reads 25 right after the cast.
        assertEquals(25, instance(TroverhaulHolyMagics.HEALING).getCoolDown(0));
    }

    @Test
    void highHealAtFullSpiritualHealthLeavesItAtItsMaximum() {
        IExistence existence = TensuraStorages.getExistenceFrom(player());
        double max = player().getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        existence.setSpiritualHealth(max);
        player().setHealth(10.0F);
        String reply = cast(TroverhaulHolyMagics.HIGH_HEAL, 0);
        // Same path as Healing with a 0.35 share: at a maximum of 20, 10 rises to 17.
        assertEquals(10.0F + player().getMaxHealth() * 0.35F, player().getHealth(), 1.0E-4F, reply);
        // Spiritual health started at its maximum and must not go past it.
        assertEquals(max, existence.getSpiritualHealth());
    }

    @Test
    void recoveryRemovesAPhysicalAilmentButNotOthers() {
        // Poison is the physical ailment that is removed, and Weakness is the kind that Recovery
        // leaves in place.
        player().addEffect(new MobEffectInstance(MobEffects.POISON, 600));
        player().addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
        String reply = cast(TroverhaulHolyMagics.RECOVERY, 0);
        assertFalse(player().hasEffect(MobEffects.POISON), reply);
        assertTrue(player().hasEffect(MobEffects.WEAKNESS));
    }

    @Test
    void purificationRemovesAnyHarmfulEffect() {
        player().addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
        String reply = cast(TroverhaulHolyMagics.PURIFICATION, 0);
        assertFalse(player().hasEffect(MobEffects.WEAKNESS), reply);
    }

    @Test
    void turnUndeadSmitesTheUndeadAndSparesTheLiving() {
        Zombie zombie = spawn("minecraft:zombie", Zombie.class);
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            // Six blocks toward positive x, so the knockback asserted below points along positive
            // x.
            zombie.moveTo(player().getX() + 6.0D, player().getY(), player().getZ(), 0.0F, 0.0F);
            String reply = cast(TroverhaulHolyMagics.TURN_UNDEAD, 0);
            assertFalse(zombie.isAlive(), reply);
            // The knockback is one block a tick away from the caster, however far the zombie stood.
            assertEquals(1.0D, zombie.getDeltaMovement().x, 1.0E-9, reply);
            // The ravager stays at full health, so only the undead are hit.
            assertEquals(ravager.getMaxHealth(), ravager.getHealth());
        } finally {
            zombie.discard();
            ravager.discard();
        }
    }

    @Test
    void holyWardCutsMagicDamageByAFifth() {
        String reply = cast(TroverhaulHolyMagics.HOLY_WARD, 0);
        float before = player().getHealth();
        // A 10-point blow tagged as spiritual magic should cost only 8 health, so the ward removes
        // a fifth of it.
        player().hurt(player().damageSources().source(DamageTypes.MOB_ATTACK).tensura$setMagicType(Magic.MagicType.SPIRITUAL), 10.0F);
        assertEquals(before - 8.0F, player().getHealth(), 1.0E-4F, reply);
    }

    @Test
    void holyBellDamagesHostilesAroundTheCaster() {
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            String reply = cast(TroverhaulHolyMagics.HOLY_BELL, 0);
            // The ravager spawns near the caster, so it is inside the bell's radius and takes 10
            // damage.
            assertEquals(ravager.getMaxHealth() - 10.0F, ravager.getHealth(), 1.0E-4F, reply);
        } finally {
            ravager.discard();
        }
    }

    @Test
    void holyCannonFiresAtTheTargetOnceTheChantCompletes() {
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            // Aims the player at the ravager, so the cannon's target is found by line of sight.
            CONSOLE.handle("look minecraft:ravager");
            // One tick past the chant, since the cannon fires only once the chant has completed.
            String reply = cast(TroverhaulHolyMagics.HOLY_CANNON, 1);
            // Eight damage to the target, then a 30-tick cooldown in slot 0.
            assertEquals(ravager.getMaxHealth() - 8.0F, ravager.getHealth(), 1.0E-4F, reply);
            assertEquals(30, instance(TroverhaulHolyMagics.HOLY_CANNON).getCoolDown(0));
        } finally {
            ravager.discard();
        }
    }

    @Test
    void regenerationHealsTwoPercentEachSecond() {
        player().setHealth(10.0F);
        String reply = cast(TroverhaulHolyMagics.REGENERATION, 0);
        // Twenty ticks is one second, so one heal of 2 percent: at a maximum of 20, 10 rises to
        // 10.4.
        CONSOLE.handle("tick 20");
        assertEquals(10.0F + player().getMaxHealth() * 0.02F, player().getHealth(), 1.0E-4F, reply);
    }

    @Test
    void holyFieldHoldsAndHurtsHostilesSixteenBlocksAhead() {
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            // The horizontal parts of the view vector scaled to 16 blocks; the height is kept at
            // the player's.
            Vec3 ahead = player().getViewVector(1.0F).scale(16.0D);
            ravager.moveTo(player().getX() + ahead.x, player().getY(), player().getZ() + ahead.z, 0.0F, 0.0F);
            String reply = cast(TroverhaulHolyMagics.HOLY_FIELD, 0);
            // A few ticks so the field can apply its hold and its damage.
            CONSOLE.handle("tick 5");
            assertTrue(suppressed(ravager), reply);
            assertTrue(ravager.getHealth() < ravager.getMaxHealth());
        } finally {
            ravager.discard();
        }
    }

    @Test
    void disintegrationHoldsTheTargetAndBreaksItDown() {
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            CONSOLE.handle("look minecraft:ravager");
            String reply = cast(TroverhaulHolyMagics.DISINTEGRATION, 0);
            // One second for the hold to wear the ravager down until it dies.
            CONSOLE.handle("tick 20");
            assertTrue(suppressed(ravager), reply);
            assertFalse(ravager.isAlive());
        } finally {
            ravager.discard();
        }
    }

    @Test
    void holyArkSealsTheTargetAgainstOrdinaryBlows() {
        Ravager ravager = spawn("minecraft:ravager", Ravager.class);
        try {
            CONSOLE.handle("look minecraft:ravager");
            String reply = cast(TroverhaulHolyMagics.HOLY_ARK, 0);
            CONSOLE.handle("tick 20");
            assertTrue(suppressed(ravager), reply);
            // hurt returns false when the sealed target rejects an ordinary player blow.
            assertFalse(ravager.hurt(player().damageSources().playerAttack(player()), 5.0F));
            assertEquals(ravager.getMaxHealth(), ravager.getHealth());
        } finally {
            ravager.discard();
        }
    }
}
