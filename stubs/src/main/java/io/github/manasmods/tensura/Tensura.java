// Stand-in for the host mod's main class: what the host (and its library) do when the game loads them, before the mods that depend on them.
package io.github.manasmods.tensura;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.tensura.config.EnergyConfig;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.config.TensuraConfigs;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.world.TensuraGameRules;

public final class Tensura {
    public static final String MOD_ID = "tensura";
    private static boolean initialized;

    private Tensura() {
    }

    /**
     * The host's start: its library's skill and race registries and game-bus listeners, its
     * configs (read from the config folder), its registers made live and its game rules.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // ManasCore: the skill registry and its listeners (skills tick with their owner), the race registry.
        SkillAPI.getSkillRegistry();
        RaceRegistry.RACES.registry();
        // Tensura's configs.
        TensuraConfigs.SKILL.getFileName();
        if (ConfigRegistry.getConfig(ReincarnationConfig.class) == null) {
            ConfigRegistry.registerConfig(new ReincarnationConfig());
        }
        if (ConfigRegistry.getConfig(EnergyConfig.class) == null) {
            ConfigRegistry.registerConfig(new EnergyConfig());
        }
        // Tensura's registers.
        CommonSkills.init();
        ExtraSkills.init();
        IntrinsicSkills.init();
        ResistanceSkills.init();
        UniqueSkills.init();
        TensuraMobEffects.init();
        load(AspectualMagics.class);
        load(SpiritualMagics.class);
        load(MiscEntityTypes.class);
        load(TensuraItems.class);
        load(TensuraGameRules.class);
    }

    /** Initialises a class whose static fields register the host's entries. */
    private static void load(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
