// Stand-in for Tensura's UniqueSkills: the host's unique skills named by this mod, registered as plain unique skills.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class UniqueSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);

    public static final RegistrySupplier<Skill> ANALYST = unique("analyst");
    // The host's own Avenger, Manipulator and Tempter share their names with this mod's skills.
    public static final RegistrySupplier<Skill> AVENGER = unique("avenger");
    public static final RegistrySupplier<Skill> COMMANDER = unique("commander");
    public static final RegistrySupplier<Skill> COOK = unique("cook");
    public static final RegistrySupplier<Skill> GLUTTONY = unique("gluttony");
    public static final RegistrySupplier<Skill> GREAT_SAGE = unique("great_sage");
    public static final RegistrySupplier<Skill> GREED = unique("greed");
    public static final RegistrySupplier<Skill> LUST = unique("lust");
    public static final RegistrySupplier<Skill> MANIPULATOR = unique("manipulator");
    public static final RegistrySupplier<Skill> REVERSER = unique("reverser");
    public static final RegistrySupplier<Skill> SHADOW_STRIKER = unique("shadow_striker");
    public static final RegistrySupplier<Skill> SURVIVOR = unique("survivor");
    public static final RegistrySupplier<Skill> TEMPTER = unique("tempter");
    public static final RegistrySupplier<Skill> TRAVELER = unique("traveler");

    private UniqueSkills() {
    }

    /** Makes the host's skill register live, so its entries register with the skill registry. */
    public static void init() {
        SKILLS.register();
    }

    private static RegistrySupplier<Skill> unique(String name) {
        return SKILLS.register(name, () -> new Skill(Skill.SkillType.UNIQUE));
    }
}
