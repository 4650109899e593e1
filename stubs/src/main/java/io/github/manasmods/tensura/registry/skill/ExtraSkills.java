// Stand-in for Tensura's ExtraSkills: the host's extra skills named by this mod, registered as plain extra skills.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;

public final class ExtraSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);

    public static final RegistrySupplier<Skill> ANALYTICAL_APPRAISAL = extra("analytical_appraisal");
    public static final RegistrySupplier<Skill> CHANT_ANNULMENT = extra("chant_annulment");
    public static final RegistrySupplier<Skill> DANGER_SENSE = extra("danger_sense");
    public static final RegistrySupplier<Skill> INFINITE_REGENERATION = extra("infinite_regeneration");
    public static final RegistrySupplier<Skill> MAGIC_SENSE = extra("magic_sense");
    public static final RegistrySupplier<Skill> MORTAL_FEAR = extra("mortal_fear");
    public static final RegistrySupplier<Skill> SAGE = extra("sage");
    public static final RegistrySupplier<Skill> SHADOW_MOTION = extra("shadow_motion");
    public static final RegistrySupplier<ThoughtAccelerationSkill> THOUGHT_ACCELERATION =
            SKILLS.register("thought_acceleration", ThoughtAccelerationSkill::new);
    public static final RegistrySupplier<Skill> ULTRASPEED_REGENERATION = extra("ultraspeed_regeneration");
    public static final RegistrySupplier<Skill> UNIVERSAL_PERCEPTION = extra("universal_perception");
    public static final RegistrySupplier<Skill> WEATHER_DOMINATION = extra("weather_domination");
    public static final RegistrySupplier<Skill> WIND_DOMINATION = extra("wind_domination");

    private ExtraSkills() {
    }

    /** Makes the host's skill register live, so its entries register with the skill registry. */
    public static void init() {
        SKILLS.register();
    }

    private static RegistrySupplier<Skill> extra(String name) {
        return SKILLS.register(name, () -> new Skill(Skill.SkillType.EXTRA));
    }
}
