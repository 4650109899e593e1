// Stand-in for Tensura's IntrinsicSkills: the host's intrinsic skills named by this mod, registered as plain intrinsic skills.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class IntrinsicSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);

    public static final RegistrySupplier<Skill> ABSORB_DISSOLVE = intrinsic("absorb_dissolve");
    public static final RegistrySupplier<Skill> DARKNESS_TRANSFORM = intrinsic("darkness_transform");

    private IntrinsicSkills() {
    }

    /** Makes the host's skill register live, so its entries register with the skill registry. */
    public static void init() {
        SKILLS.register();
    }

    private static RegistrySupplier<Skill> intrinsic(String name) {
        return SKILLS.register(name, () -> new Skill(Skill.SkillType.INTRINSIC));
    }
}
