/*
 * Defines the Voidwalker stage at Hard difficulty, taking its stats and EP requirement from the
 * Voidwalker entry of the shared Shadow config. Its evolution links place it between Shadowwalker
 * and Erebus Incarnate, which is both the default and the only next race. It offers Darkness
 * Cannon as learnable magic and supplies a Shadow Step profile whose values the tests pin down.
 */
package com.github.syrabex.troverhaul.race;

import com.github.syrabex.troverhaul.config.ShadowRaceConfig;
import com.github.syrabex.troverhaul.registry.RaceRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/** The Hard third form of the shadow progression, evolving into Erebus Incarnate. */
public final class VoidwalkerRace extends ShadowRace {
    public VoidwalkerRace() { super(Difficulty.HARD); }

    /**
     * Both config getters return the same Voidwalker stage, so stats and the EP requirement read
     * one entry.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return ShadowRace.config().Voidwalker;
    }

    @Override
    protected ShadowRaceConfig.Stage getDefaultConfigStage() {
        return ShadowRace.config().Voidwalker;
    }

    /**
     * Matches the single next evolution below, and the tests require Erebus Incarnate to list
     * Voidwalker as its predecessor, so the link holds from both sides.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return RaceRegistry.EREBUS_INCARNATE.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(RaceRegistry.EREBUS_INCARNATE.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(RaceRegistry.SHADOWWALKER.get());
    }

    /**
     * Uses Voidwalker's own epRequirement, which the tests require to be strictly greater than
     * Shadowwalker's.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(this.getDefaultConfigStage().epRequirement), 100F);
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(SpiritualMagics.DARKNESS_CANNON.get());
    }

    /**
     * The tests expect range 32, double Shadowwalker's, and a cooldown of eight seconds.
     */
    @Override
    protected ShadowMovement.Profile getShadowStepProfile() {
        return new ShadowMovement.Profile(32.0D, 500.0D, 140, 8, 1);
    }
}
