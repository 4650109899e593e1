/*
 * Defines the Shadowwalker stage at Hard difficulty. It reads its stats and EP requirement from
 * the Shadowwalker entry of the shared Shadow config. It names Shadow as its only predecessor and
 * Voidwalker as its default and only next race, offers Darkness as learnable magic, and supplies
 * its Shadow Step profile.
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

/** The Hard second form of the shadow progression. */
public final class ShadowwalkerRace extends ShadowRace {
    public ShadowwalkerRace() { super(Difficulty.HARD); }

    /**
     * Both config getters return the same Shadowwalker stage, so race stats and the EP requirement
     * below read one entry.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return ShadowRace.config().Shadowwalker;
    }

    @Override
    protected ShadowRaceConfig.Stage getDefaultConfigStage() {
        return ShadowRace.config().Shadowwalker;
    }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return RaceRegistry.VOIDWALKER.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(RaceRegistry.VOIDWALKER.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(RaceRegistry.SHADOW.get());
    }

    /**
     * The EP threshold comes from this stage's own config entry and is the single requirement,
     * weighted 100F.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(this.getDefaultConfigStage().epRequirement), 100F);
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(SpiritualMagics.DARKNESS.get());
    }

    /**
     * ShadowRaceGameTests expects this profile's range to be 16, twice Shadow's eight blocks.
     */
    @Override
    protected ShadowMovement.Profile getShadowStepProfile() {
        return new ShadowMovement.Profile(16.0D, 300.0D, 100, 9, 0);
    }
}
