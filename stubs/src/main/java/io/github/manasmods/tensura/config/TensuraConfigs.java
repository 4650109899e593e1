// Stand-in for the host's config registration: registers the host's ability configs once, when first needed.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.config.ability.skill.SkillConfig;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public final class TensuraConfigs {
    public static final SkillConfig SKILL = register(SkillConfig.class, new SkillConfig());
    public static final ExtraSkillConfig EXTRA_SKILL = register(ExtraSkillConfig.class, new ExtraSkillConfig());
    public static final UniqueSkillConfig UNIQUE_SKILL = register(UniqueSkillConfig.class, new UniqueSkillConfig());

    private TensuraConfigs() {
    }

    private static <T extends ManasConfig> T register(Class<T> type, T defaults) {
        T existing = ConfigRegistry.getConfig(type);
        return existing != null ? existing : ConfigRegistry.registerConfig(defaults);
    }
}
