/*
 * Lets the Manufacturer skill change the magicule cost that a Magic checks before casting. It does
 * this by rewriting the mpCost argument of isOutOfEnergy before the method body reads it.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = Magic.class, remap = false)
public class MixinMagicManufacturer {
    /**
     * ordinal 1 picks the second double parameter, mpCost, because apCost is ordinal 0. The
     * returned value replaces mpCost for the rest of the call, and apCost is left as passed.
     */
    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private double troverhaul$manufacturerMagicCost(double mpCost,
                                                    LivingEntity entity,
                                                    ManasSkillInstance instance,
                                                    double apCost) {
        return ManufacturerSkill.adjustMagicMpCost(entity, instance, mpCost);
    }
}
