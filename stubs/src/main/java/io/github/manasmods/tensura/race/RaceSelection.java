// Stand-in for the host's race choice on a player's first join: a starting race from the reincarnation pool, applied with its stats and intrinsic skills.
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
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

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
     * Gives the entity the race: its attribute modifiers, starting magicules and aura rolled between
     * the race's minimum and maximum, full pools, and its intrinsic skills.
     */
    public static void apply(LivingEntity entity, ManasRace race, boolean evolution) {
        RaceAPI.getRaceFrom(entity).setRace(race, evolution);
        if (race instanceof DefaultRace defaultRace) {
            RaceConfig.Default config = defaultRace.getDefaultConfig();
            EnergyHelper.setMaxMagicule(entity, roll(entity, config.getMinMagicule(), config.getMaxMagicule()));
            EnergyHelper.setMaxAura(entity, roll(entity, config.getMinAura(), config.getMaxAura()));
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.setEP(EnergyHelper.getMaxEP(entity));
        existence.setSpiritualHealth(EnergyHelper.getMaxSpiritualHealth(entity));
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
