// Stand-in for the host's TensuraDamageSource: the extra damage-source data the host mixes into every DamageSource.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.damagesource.DamageSource;

public interface TensuraDamageSource {
    DamageSource tensura$setDodgeBypass();

    boolean tensura$isDodgeBypass();

    DamageSource tensura$setResistanceBypassLevel(float level);

    float tensura$getResistanceBypassLevel();

    DamageSource tensura$setBarrierBypassLevel(float level);

    float tensura$getBarrierBypassLevel();

    DamageSource tensura$setSpiritual();

    boolean tensura$isSpiritual();

    DamageSource tensura$setPhysicalConverted();

    boolean tensura$isPhysicalConverted();

    DamageSource tensura$setSlotting();

    boolean tensura$isSlotting();

    DamageSource tensura$setNotActualDeath(boolean notActualDeath);

    boolean tensura$isNotActualDeath();

    DamageSource tensura$setMagicType(Magic.MagicType magicType);

    Magic.MagicType tensura$getMagicType();

    DamageSource tensura$setElement(Element element);

    Element tensura$getElement();

    DamageSource tensura$setAbilityInstance(ManasSkillInstance instance);

    ManasSkillInstance tensura$getAbilityInstance();

    DamageSource tensura$setAbilityMode(int mode);

    int tensura$getAbilityMode();

    DamageSource tensura$setSkillType(Skill.SkillType skillType);

    Skill.SkillType tensura$getSkillType();

    DamageSource tensura$setAuraCost(double cost);

    double tensura$getAuraCost();

    DamageSource tensura$setMagiculeCost(double cost);

    double tensura$getMagiculeCost();

    DamageSource tensura$setCustomMessage(String message);

    String tensura$getCustomMessage();
}
