// Stand-in for Tensura's SkillHelper: teaches an entity a skill (optionally temporary) through its skill storage.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class SkillHelper {
    private SkillHelper() {
    }

    /** Learns the skill for good; false when it is already learned or the learning was refused. */
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) {
        return learnSkill(entity, skill, ManasSkillInstance.PERMANENT);
    }

    /** Learns the skill; a remove time other than PERMANENT (-1) makes it temporary. */
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int removeTime) {
        return learnSkill(entity, skill.createDefaultInstance(), removeTime);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && storage.learnSkill(instance);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime) {
        instance.setRemoveTime(removeTime);
        return learnSkill(entity, instance);
    }

    /** As above; a non-null message is sent to the entity once the skill is learned. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, @Nullable Component message) {
        boolean learned = learnSkill(entity, instance, removeTime);
        if (learned && message != null) entity.sendSystemMessage(message);
        return learned;
    }
}
