// Stand-in for Tensura's SkillUtils: questions about an entity's learned skills.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class SkillUtils {
    private SkillUtils() {
    }

    private static Optional<ManasSkillInstance> learned(LivingEntity entity, ManasSkill skill) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage == null || skill == null ? Optional.empty() : storage.getSkill(skill);
    }

    public static boolean hasSkill(LivingEntity entity, ManasSkill skill) {
        return learned(entity, skill).isPresent();
    }

    public static boolean isSkillToggled(LivingEntity entity, ManasSkill skill) {
        return learned(entity, skill).map(ManasSkillInstance::isToggled).orElse(false);
    }

    public static boolean isSkillMastered(LivingEntity entity, ManasSkill skill) {
        return learned(entity, skill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) {
        return SkillHelper.learnSkill(entity, skill);
    }

    /** Teleporting is blocked while the entity is under Spatial Blockade. */
    public static boolean shouldCancelTeleportation(LivingEntity entity) {
        return entity.hasEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.SPATIAL_BLOCKADE));
    }

    /** Hell is the host's spiritual world. */
    public static boolean inSpiritualWorld(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return io.github.manasmods.tensura.registry.dimension.TensuraDimensions.HELL.equals(dimension);
    }
}
