// Replacement for the Imitation Core's recorded form: what Record keeps of a living entity.
package com.github.syrabex.imitationcoreapi.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * @param type        the entity type
 * @param name        the entity's name when recorded
 * @param attributes  attribute base values the entity had
 * @param skills      skills the entity had learned, with their mastery
 */
public record ImitatorForm(EntityType<?> type, Component name, Map<Holder<Attribute>, Double> attributes,
                           List<RecordedSkill> skills) {

    /** The attributes a form carries; the first three make up the body a plain transform takes. */
    static final List<Holder<Attribute>> RECORDED_ATTRIBUTES = List.of(
            Attributes.MAX_HEALTH, Attributes.SCALE, Attributes.MOVEMENT_SPEED,
            Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
            Attributes.KNOCKBACK_RESISTANCE);
    static final int BODY_ATTRIBUTES = 3;

    public record RecordedSkill(ManasSkill skill, double mastery) {
    }

    static ImitatorForm of(LivingEntity entity) {
        Map<Holder<Attribute>, Double> attributes = new LinkedHashMap<>();
        for (Holder<Attribute> attribute : RECORDED_ATTRIBUTES) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) attributes.put(attribute, instance.getBaseValue());
        }
        List<RecordedSkill> skills = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) {
            for (ManasSkillInstance instance : storage.getLearnedSkills()) {
                skills.add(new RecordedSkill(instance.getSkill(), instance.getMastery()));
            }
        }
        return new ImitatorForm(entity.getType(), entity.getName().copy(), attributes, List.copyOf(skills));
    }

    String displayName() {
        return name.getString();
    }
}
