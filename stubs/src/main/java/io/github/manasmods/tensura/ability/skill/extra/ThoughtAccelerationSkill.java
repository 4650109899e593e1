// Stand-in for Tensura's ThoughtAccelerationSkill: an extra skill whose toggle marks the entity's thought as accelerated, per source.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ThoughtAccelerationSkill extends Skill {
    /** Persistent-data compound listing the sources that currently accelerate the entity's thought. */
    public static final String ACCELERATION_KEY = "TensuraThoughtAcceleration";

    public ThoughtAccelerationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        onToggle(instance, entity, getRegistryName(), true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        onToggle(instance, entity, getRegistryName(), false);
    }

    /** Adds (active) or removes the given source of thought acceleration on the entity. */
    public static void onToggle(ManasSkillInstance instance, LivingEntity entity, ResourceLocation id, boolean active) {
        if (id == null) return;
        CompoundTag data = entity.getPersistentData();
        CompoundTag sources = data.getCompound(ACCELERATION_KEY);
        if (active) {
            sources.putBoolean(id.toString(), true);
        } else {
            sources.remove(id.toString());
        }
        if (sources.isEmpty()) {
            data.remove(ACCELERATION_KEY);
        } else {
            data.put(ACCELERATION_KEY, sources);
        }
    }
}
