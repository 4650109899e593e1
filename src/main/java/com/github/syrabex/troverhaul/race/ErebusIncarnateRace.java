package com.github.syrabex.troverhaul.race;

import com.github.syrabex.troverhaul.config.ShadowRaceConfig;
import com.github.syrabex.troverhaul.registry.RaceRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/** The Hard final form of the shadow progression; it has no further evolution. */
public final class ErebusIncarnateRace extends ShadowRace {
    /**
     * Range 64.0 doubles Voidwalker's 32.0, the last step of the doubling chain.
     */
    public ErebusIncarnateRace() { super(Difficulty.HARD); }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Reads the same ErebusIncarnate entry as getDefaultConfigStage, so race defaults and
        // stage values come from one place.
        return ShadowRace.config().ErebusIncarnate;
    }

    @Override
    protected ShadowRaceConfig.Stage getDefaultConfigStage() {
        return ShadowRace.config().ErebusIncarnate;
    }

    /**
     * Callers must treat null as having no default evolution.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // The end of the chain, so there is nothing to evolve into.
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // The game test requires this list to stay empty.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Voidwalker is the only race that leads into this one.
        return List.of(RaceRegistry.VOIDWALKER.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Keeps Shadow's intrinsic skills and adds Darkness Attack Nullification, which the game
        // test checks for.
        List<ManasSkill> skills = super.getIntrinsicSkills(instance, entity);
        // Adds to the list that super returns, so super must hand back a new mutable list on each
        // call.
        skills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return skills;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is read from config each call; the game test requires it to be greater
        // than Voidwalker's.
        return Map.of(new EvolutionRequirement.EPRequirement(this.getDefaultConfigStage().epRequirement), 100F);
    }

    @Override
    protected ShadowMovement.Profile getShadowStepProfile() {
        // The game test expects range 64.0, double Voidwalker's 32.0, a cooldown of exactly 3
        // seconds, and a shadow state longer than that cooldown (more than 60 ticks).
        return new ShadowMovement.Profile(64.0D, 750.0D, 180, 3, 2);
    }
}
