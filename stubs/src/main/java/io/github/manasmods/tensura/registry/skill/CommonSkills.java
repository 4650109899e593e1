// Stand-in for Tensura's CommonSkills: the host's common skills named by this mod, registered as plain common skills.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class CommonSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);

    public static final RegistrySupplier<Skill> FARSIGHT = common("farsight");
    public static final RegistrySupplier<Skill> SELF_REGENERATION = common("self_regeneration");

    private CommonSkills() {
    }

    /** Makes the host's skill register live, so its entries register with the skill registry. */
    public static void init() {
        SKILLS.register();
    }

    private static RegistrySupplier<Skill> common(String name) {
        return SKILLS.register(name, () -> new Skill(Skill.SkillType.COMMON));
    }
}
