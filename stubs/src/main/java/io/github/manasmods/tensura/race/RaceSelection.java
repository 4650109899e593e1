// Stand-in for the host's race choice on a player's first join and its race evolution: a race applied with its stats and intrinsic skills.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class RaceSelection {
    private RaceSelection() {
    }

    /** The race ids a player may choose from when first joining. */
    public static List<String> startingRaces() {
        return ConfigRegistry.getConfig(ReincarnationConfig.class).Races.startingRaces;
    }

    /** The first join's choice: refused for a race outside the starting pool or for an entity that has a race already. */
    public static boolean choose(LivingEntity entity, ResourceLocation raceId) {
        ManasRace race = RaceRegistry.RACES.get(raceId);
        if (race == null || !startingRaces().contains(raceId.toString()) || RaceAPI.getRaceFrom(entity).getRace().isPresent()) {
            return false;
        }
        apply(entity, race, false);
        return true;
    }

    /**
     * The evolution progress toward the race, from the entity's present race: the summed weight (of
     * 100) of the race's evolution requirements the entity meets.
     */
    public static float evolutionProgress(LivingEntity entity, ManasRaceInstance current, ManasRace target) {
        float progress = 0.0F;
        if (target instanceof DefaultRace race) {
            for (Map.Entry<EvolutionRequirement, Float> requirement : race.getEvolutionRequirements(current, entity).entrySet()) {
                if (requirement.getKey() instanceof EvolutionRequirement.EPRequirement ep && EnergyHelper.getMaxEP(entity) >= ep.ep()) {
                    progress += requirement.getValue();
                }
            }
        }
        return progress;
    }

    /**
     * The host's evolution step: the race evolves into the chosen one of its next evolutions (its
     * default evolution when none is chosen) once that race's requirements are met in full, and the
     * new race is applied as a chosen one is. Gives the new race, or null when it cannot evolve.
     */
    @Nullable
    public static ManasRace evolve(LivingEntity entity, @Nullable ResourceLocation chosen) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        if (current == null) {
            return null;
        }
        List<ManasRace> next = current.getRace().getNextEvolutions(current, entity);
        ManasRace target = chosen == null ? current.getRace().getDefaultEvolution(current, entity) : RaceRegistry.RACES.get(chosen);
        if (target == null || !next.contains(target) || evolutionProgress(entity, current, target) < 100.0F) {
            return null;
        }
        apply(entity, target, true);
        return target;
    }

    /**
     * Gives the entity the race: its attribute modifiers, starting magicules and aura rolled between
     * the race's minimum and maximum, its alignment, full pools, and its intrinsic skills.
     */
    public static void apply(LivingEntity entity, ManasRace race, boolean evolution) {
        RaceAPI.getRaceFrom(entity).setRace(race, evolution);
        if (race instanceof DefaultRace defaultRace) {
            RaceConfig.Default config = defaultRace.getDefaultConfig();
            EnergyHelper.setMaxMagicule(entity, roll(entity, config.getMinMagicule(), config.getMaxMagicule()));
            EnergyHelper.setMaxAura(entity, roll(entity, config.getMinAura(), config.getMaxAura()));
            TensuraStorages.getExistenceFrom(entity).setAlignment(defaultRace.getAlignment());
        }
        TensuraStorages.resetExistence(entity, false, false, false);
        entity.setHealth(entity.getMaxHealth());
        ManasRaceInstance instance = RaceAPI.getRaceFrom(entity).getRace().orElseThrow();
        for (ManasSkill skill : race.getIntrinsicSkills(instance, entity)) {
            SkillAPI.getSkillsFrom(entity).learnSkill(skill);
        }
    }

    private static double roll(LivingEntity entity, double min, double max) {
        return min + entity.getRandom().nextDouble() * Math.max(0.0D, max - min);
    }
}
