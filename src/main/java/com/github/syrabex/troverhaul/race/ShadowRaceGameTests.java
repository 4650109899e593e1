/*
 * Checks in a running game that the four-stage Shadow line is wired up: registrations,
 * reincarnation config entries, evolution links, tags, granted skills and magic, Shadow Step
 * profiles, and config stats. The first test builds a throwaway Husk only so race queries have a
 * LivingEntity to read, asks each race about its default instance, and discards the entity in a
 * finally block. The second test reads only the ShadowRaceConfig stages and compares each adjacent
 * pair through a shared helper. Both tests are synchronous: every assertion runs before succeed,
 * and a failing assertion throws out of the method.
 */
package com.github.syrabex.troverhaul.race;

import com.github.syrabex.troverhaul.config.ShadowRaceConfig;
import com.github.syrabex.troverhaul.registry.RaceRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Minecraft-backed verification of the complete Shadow progression. */
@GameTestHolder("troverhaul")
@PrefixGameTestTemplate(false)
public final class ShadowRaceGameTests {
    /**
     * Only static test methods live here, so instances are never needed.
     */
    private ShadowRaceGameTests() {}

    /**
     * The 20-tick timeout is ample because the whole check runs in one call and reaches succeed
     * before returning.
     */
    @GameTest(template = "empty", timeoutTicks = 20)
    public static void shadowRaceProgressionIsComplete(GameTestHelper helper) {
        // Each holder is checked before any get call below, so a missing registration shows up as
        // one of these messages rather than as a later error.
        helper.assertTrue(RaceRegistry.SHADOW.isBound(), "Shadow was not registered");
        helper.assertTrue(RaceRegistry.SHADOWWALKER.isBound(), "Shadowwalker was not registered");
        helper.assertTrue(RaceRegistry.VOIDWALKER.isBound(), "Voidwalker was not registered");
        helper.assertTrue(RaceRegistry.EREBUS_INCARNATE.isBound(), "Erebus Incarnate was not registered");

        ReincarnationConfig reincarnation = ConfigRegistry.getConfig(ReincarnationConfig.class);
        // Both lists are matched by the exact id string, so a renamed race id or namespace fails
        // these checks.
        helper.assertTrue(reincarnation.Races.startingRaces.contains("troverhaul:shadow"), "Shadow is missing from direct reincarnation selection");
        helper.assertTrue(reincarnation.Races.randomRaces.contains("troverhaul:shadow"), "Shadow is missing from random reincarnation selection");

        // create only builds the Husk; nothing here adds it to the level. If create returns null,
        // the assertion throws before the try, so discard is never reached with a null entity.
        Husk entity = EntityType.HUSK.create(helper.getLevel());
        helper.assertTrue(entity != null, "Could not create the Shadow race test entity");
        try {
            // These casts need every holder to point at a ShadowRace. They let this same-package
            // test call getShadowStepProfile, which the subclasses declare protected.
            ShadowRace shadow = (ShadowRace) RaceRegistry.SHADOW.get();
            ShadowRace shadowwalker = (ShadowRace) RaceRegistry.SHADOWWALKER.get();
            ShadowRace voidwalker = (ShadowRace) RaceRegistry.VOIDWALKER.get();
            ShadowRace erebus = (ShadowRace) RaceRegistry.EREBUS_INCARNATE.get();

            // Fresh default instances carry no player progress, so the results below reflect each
            // race's built-in answers.
            ManasRaceInstance shadowInstance = shadow.createDefaultInstance();
            ManasRaceInstance shadowwalkerInstance = shadowwalker.createDefaultInstance();
            ManasRaceInstance voidwalkerInstance = voidwalker.createDefaultInstance();
            ManasRaceInstance erebusInstance = erebus.createDefaultInstance();

            helper.assertTrue(shadow.getAlignment() == Alignment.MAJIN, "Shadow was not classified as Majin-aligned");
            // The entity passed is the non-player Husk, so this only shows ticking is allowed for
            // a default instance.
            helper.assertTrue(shadow.canTick(shadowInstance, entity), "Shadow race passives cannot tick through ManasCore");

            // List equality checks order and size, so an extra or reordered evolution fails just
            // as a missing one does.
            helper.assertTrue(shadow.getNextEvolutions(shadowInstance, entity).equals(List.of(RaceRegistry.SHADOWWALKER.get())), "Shadow does not evolve into Shadowwalker");
            helper.assertTrue(shadow.getIntrinsicSkills(shadowInstance, entity).contains(ResistanceSkills.COLD_RESISTANCE.get()), "Shadow does not grant Cold Resistance");
            // The negative check fails if Thermal Fluctuation Resistance is granted, even when
            // Cold Resistance is also present.
            helper.assertFalse(shadow.getIntrinsicSkills(shadowInstance, entity).contains(ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get()), "Shadow incorrectly grants Thermal Fluctuation Resistance");

            // Each later stage must name exactly its one predecessor, giving the chain Shadow,
            // Shadowwalker, Voidwalker, Erebus Incarnate, and Erebus must end it with an empty
            // next list.
            helper.assertTrue(shadowwalker.getPreviousEvolutions(shadowwalkerInstance, entity).equals(List.of(RaceRegistry.SHADOW.get())), "Shadowwalker does not identify Shadow as its predecessor");
            helper.assertTrue(voidwalker.getPreviousEvolutions(voidwalkerInstance, entity).equals(List.of(RaceRegistry.SHADOWWALKER.get())), "Voidwalker does not identify Shadowwalker as its predecessor");
            helper.assertTrue(erebus.getPreviousEvolutions(erebusInstance, entity).equals(List.of(RaceRegistry.VOIDWALKER.get())), "Erebus Incarnate does not identify Voidwalker as its predecessor");
            helper.assertTrue(erebus.getNextEvolutions(erebusInstance, entity).isEmpty(), "Erebus Incarnate incorrectly has another evolution");

            // Spirituality is read from the instance's tags; Shadow must lack it and Voidwalker
            // and Erebus must have it, while Shadowwalker is not checked either way.
            helper.assertFalse(shadowInstance.is(TensuraRaceTags.SPIRITUAL), "The initial Shadow stage was incorrectly classified as spiritual");
            helper.assertTrue(voidwalkerInstance.is(TensuraRaceTags.SPIRITUAL), "Voidwalker was not classified as a spiritual race");
            helper.assertTrue(erebusInstance.is(TensuraRaceTags.SPIRITUAL), "Erebus Incarnate was not classified as a spiritual race");
            // contains allows other learnables besides Darkness Cannon, so only its presence is
            // required.
            helper.assertTrue(voidwalker.getIntrinsicLearnable(voidwalkerInstance, entity).contains(SpiritualMagics.DARKNESS_CANNON.get()), "Voidwalker does not grant Darkness Cannon as a learnable magic");
            helper.assertTrue(erebus.getIntrinsicSkills(erebusInstance, entity).contains(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get()), "Erebus Incarnate does not grant Darkness Attack Nullification");

            // Ranges must double at each stage: 8 blocks for Shadow, then 16, 32 and 64. Exact
            // double equality holds here because these are powers of two and multiplying by 2.0 is
            // exact.
            ShadowMovement.Profile shadowProfile = shadow.getShadowStepProfile();
            ShadowMovement.Profile shadowwalkerProfile = shadowwalker.getShadowStepProfile();
            ShadowMovement.Profile voidwalkerProfile = voidwalker.getShadowStepProfile();
            ShadowMovement.Profile erebusProfile = erebus.getShadowStepProfile();
            helper.assertTrue(shadowProfile.range() == 8.0, "Shadow Step does not start at an eight-block range");
            helper.assertTrue(shadowwalkerProfile.range() == shadowProfile.range() * 2.0, "Shadowwalker Shadow Step does not double Shadow's range");
            helper.assertTrue(voidwalkerProfile.range() == shadowwalkerProfile.range() * 2.0, "Voidwalker Shadow Step does not double Shadowwalker's range");
            helper.assertTrue(erebusProfile.range() == voidwalkerProfile.range() * 2.0, "Erebus Incarnate Shadow Step does not double Voidwalker's range");
            helper.assertTrue(voidwalker.getShadowStepProfile().cooldownSeconds() == 8, "Voidwalker Shadow Step does not retain its eight-second cooldown");
            helper.assertTrue(erebusProfile.cooldownSeconds() == 3, "Erebus Incarnate Shadow Step does not retain its three-second cooldown");
            // stateTicks is compared against the cooldown scaled by 20 ticks per second: with a
            // 3-second cooldown the state must last more than 60 ticks.
            helper.assertTrue(erebusProfile.stateTicks() > erebusProfile.cooldownSeconds() * 20, "Erebus Incarnate concealment cannot overlap a follow-up Shadow Step");

            // succeed is called inside the try, so the finally block still discards the entity
            // after a pass.
            helper.succeed();
        } finally {
            entity.discard();
        }
    }

    /**
     * Reads config only, so no entity is created and nothing needs cleaning up.
     */
    @GameTest(template = "empty", timeoutTicks = 20)
    public static void shadowStageStatsScaleWithEvolution(GameTestHelper helper) {
        // The values checked are whatever config is currently loaded, not fixed numbers, so edited
        // config values can make this test fail.
        ShadowRaceConfig.Stage shadow = ShadowRace.config().Shadow;
        ShadowRaceConfig.Stage shadowwalker = ShadowRace.config().Shadowwalker;
        ShadowRaceConfig.Stage voidwalker = ShadowRace.config().Voidwalker;
        ShadowRaceConfig.Stage erebus = ShadowRace.config().ErebusIncarnate;

        assertStageIncreases(helper, shadow, shadowwalker, "Shadowwalker");
        assertStageIncreases(helper, shadowwalker, voidwalker, "Voidwalker");
        assertStageIncreases(helper, voidwalker, erebus, "Erebus Incarnate");
        // Shadow's own requirement is not compared because it is the starting race. Shadowwalker's
        // must be positive, and each later stage must need strictly more EP than the one before.
        helper.assertTrue(shadowwalker.epRequirement > 0.0
                        && voidwalker.epRequirement > shadowwalker.epRequirement
                        && erebus.epRequirement > voidwalker.epRequirement,
                "Shadow evolution EP requirements do not increase by stage");
        helper.succeed();
    }

    /**
     * Each comparison is strict, so two stages with equal values fail; stageName only labels the
     * failure message.
     */
    private static void assertStageIncreases(GameTestHelper helper, ShadowRaceConfig.Stage previous, ShadowRaceConfig.Stage next, String stageName) {
        helper.assertTrue(next.getMinMagicule() > previous.getMinMagicule(), stageName + " does not increase minimum magicules");
        helper.assertTrue(next.getMaxHealth() > previous.getMaxHealth(), stageName + " does not increase maximum health");
        helper.assertTrue(next.getMaxSpiritualHealth() > previous.getMaxSpiritualHealth(), stageName + " does not increase maximum spiritual health");
    }
}
