/*
 * Lets the Manufacturer skill rework the damage source that aspectual magic builds. After
 * createSource has produced its source, the hook passes that source, the attacker and the casting
 * skill instance to ManufacturerSkill.setAlteredElement, and the value that comes back is returned
 * in its place.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AspectualMagic.class, remap = false)
public class MixinAspectualMagicManufacturer {
    @Inject(method = "createSource(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/resources/ResourceKey;I)Lnet/minecraft/world/damagesource/DamageSource;",
            at = @At("RETURN"), cancellable = true)
    private void troverhaul$manufacturerAlteredElement(ManasSkillInstance instance,
                                                       LivingEntity attacker,
                                                       ResourceKey<DamageType> type,
                                                       int mode,
                                                       CallbackInfoReturnable<DamageSource> cir) {
        // Running at RETURN means the original source is already built and can be read through
        // getReturnValue. Whatever the helper returns becomes the method's result, including the
        // same source if it made no change.
        cir.setReturnValue(ManufacturerSkill.setAlteredElement(cir.getReturnValue(), attacker, instance));
    }
}
