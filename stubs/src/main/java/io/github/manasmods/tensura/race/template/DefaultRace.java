// Stand-in for Tensura's DefaultRace: a race whose stats come from a RaceConfig.Default, with alignment, learnable skills and evolution requirements.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public abstract class DefaultRace extends ManasRace {
    protected DefaultRace(Difficulty difficulty) {
        super(difficulty);
    }

    public abstract RaceConfig.Default getDefaultConfig();

    public Alignment getAlignment() {
        return Alignment.NEUTRAL;
    }

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of();
    }

    /** Percent chance to get an elemental spirit of the element at the level: the level's base chance. */
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        return level.getBaseChance();
    }

    /** Puts the config's additive stat modifiers on the race's attributes. */
    protected void applyDefaultAttributeModifiers() {
        RaceConfig.Default config = getDefaultConfig();
        addModifier(Attributes.SCALE, config.getSize());
        addModifier(Attributes.MAX_HEALTH, config.getMaxHealth());
        addModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, config.getMaxSpiritualHealth());
        addModifier(Attributes.ATTACK_DAMAGE, config.getAttack());
        addModifier(Attributes.ATTACK_SPEED, config.getAttackSpeed());
        addModifier(Attributes.KNOCKBACK_RESISTANCE, config.getKnockbackResistance());
        addModifier(Attributes.MOVEMENT_SPEED, config.getMovementSpeed());
    }

    private void addModifier(Holder<Attribute> attribute, double amount) {
        if (amount != 0.0D) {
            addAttributeModifier(attribute, amount);
        }
    }
}
