// Stand-in for Tensura's ResistanceSkills: the host's resistance skills named by this mod, registered as resist skills.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

public final class ResistanceSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);

    public static final RegistrySupplier<ResistSkill> COLD_RESISTANCE = resist("cold_resistance");
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_RESISTANCE = resist("darkness_attack_resistance");
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_NULLIFICATION = resist("darkness_attack_nullification");
    public static final RegistrySupplier<ResistSkill> PAIN_RESISTANCE = resist("pain_resistance");
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_RESISTANCE = resist("physical_attack_resistance");
    public static final RegistrySupplier<ResistSkill> PIERCE_RESISTANCE = resist("pierce_resistance");
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = resist("spiritual_attack_resistance");
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = resist("spiritual_attack_nullification");
    public static final RegistrySupplier<ResistSkill> THERMAL_FLUCTUATION_RESISTANCE = resist("thermal_fluctuation_resistance");

    private ResistanceSkills() {
    }

    /** Makes the host's skill register live, so its entries register with the skill registry. */
    public static void init() {
        SKILLS.register();
    }

    private static RegistrySupplier<ResistSkill> resist(String name) {
        return SKILLS.register(name, ResistSkill::new);
    }
}
