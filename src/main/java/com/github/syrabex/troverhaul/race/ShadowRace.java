/*
 * Defines the hard-difficulty Shadow race: Majin alignment, a single evolution to Shadowwalker,
 * fixed intrinsic and learnable skills, and an EP requirement and darkness-spirit multiplier read
 * from its config stage. Every server tick the race runs ShadowMovement.tick with its profile.
 * Every 40 ticks it then applies sun penalties or darkness buffs, and activating the race ability
 * triggers the shadow step. Subclasses can swap the step profile and config stage through the
 * protected methods.
 */
package com.github.syrabex.troverhaul.race;

import com.github.syrabex.troverhaul.config.ShadowRaceConfig;
import com.github.syrabex.troverhaul.registry.RaceRegistry;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ShadowRace extends DefaultRace {
    /**
     * Lets subclasses choose their own difficulty; the default attribute modifiers are applied
     * after the parent is built.
     */
    protected ShadowRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
        applyDefaultAttributeModifiers();
    }

    public ShadowRace() {
        this(ManasRace.Difficulty.HARD);
    }

    /**
     * The same Shadow config section is returned here as RaceConfig.Default and by
     * getDefaultConfigStage as a Stage, so it serves both roles.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return config().Shadow;
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.MAJIN;
    }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return RaceRegistry.SHADOWWALKER.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(RaceRegistry.SHADOWWALKER.get());
    }

    /**
     * Respawn places the entity in the Overworld, with grass as the block state paired with it.
     */
    @Override
    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance instance, LivingEntity entity) {
        return Pair.of(Level.OVERWORLD, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Wrapped in an ArrayList so the returned list can be changed, unlike the fixed List.of in
        // getIntrinsicLearnable.
        return new ArrayList<>(List.of(
                ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get(),
                ResistanceSkills.PAIN_RESISTANCE.get(),
                ResistanceSkills.PIERCE_RESISTANCE.get(),
                ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get(),
                ResistanceSkills.COLD_RESISTANCE.get(),
                IntrinsicSkills.ABSORB_DISSOLVE.get(),
                IntrinsicSkills.DARKNESS_TRANSFORM.get(),
                CommonSkills.SELF_REGENERATION.get(),
                CommonSkills.FARSIGHT.get()
        ));
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(
                ExtraSkills.MORTAL_FEAR.get(),
                ExtraSkills.MAGIC_SENSE.get(),
                ExtraSkills.SHADOW_MOTION.get(),
                ExtraSkills.THOUGHT_ACCELERATION.get(),
                ExtraSkills.DANGER_SENSE.get()
        );
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // One requirement, worth the full 100 percent: reaching the stage's EP threshold.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getDefaultConfigStage().epRequirement),
                100.0F
        );
    }

    @Override
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        // Example: a base chance of 30 with multiplier 2 gives 60, while a base of 60 would give
        // 120 and is capped at 100. Other elements keep the base chance.
        if (element == Element.DARKNESS) {
            return Math.min(100.0D, super.getElementalSpiritsChance(element, level)
                    * this.getDefaultConfigStage().darkSpiritMultiplier);
        }

        return super.getElementalSpiritsChance(element, level);
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        // Spectators skip onTick entirely, which also pauses the shadow-state checks.
        return !entity.isSpectator();
    }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        // Runs every tick, before the 40-tick gate, so the stealth deadline and darkness checks
        // are never delayed.
        ShadowMovement.tick(entity, this.getShadowStepProfile());
        // Effects are refreshed every 40 ticks but last 100 or 140, so they never lapse between
        // refreshes. Speed removed by ShadowMovement.clear returns at the next refresh if the
        // entity is not under the sun.
        if (entity.tickCount % 40 != 0) return;

        if (RaceUtils.isUnderSun(entity)) {
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0, false, false, true));
        } else {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 140, 0, false, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, false, false, true));
        }
    }

    @Override
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        ShadowMovement.activate(instance, entity, this.getShadowStepProfile());
    }

    protected ShadowMovement.Profile getShadowStepProfile() {
        // Range 8 blocks, cost 150, 60 ticks (3 s) of stealth, 10 s cooldown, Speed I; tick drains
        // 6 magicule per second from this cost.
        return new ShadowMovement.Profile(8.0D, 150.0D, 60, 10, 0);
    }

    protected ShadowRaceConfig.Stage getDefaultConfigStage() {
        return config().Shadow;
    }

    /**
     * normalizeLegacyStats runs on every lookup, including the repeated calls made while the race
     * ticks.
     */
    protected static ShadowRaceConfig config() {
        ShadowRaceConfig config = ConfigRegistry.getConfig(ShadowRaceConfig.class);
        config.normalizeLegacyStats();
        return config;
    }
}
