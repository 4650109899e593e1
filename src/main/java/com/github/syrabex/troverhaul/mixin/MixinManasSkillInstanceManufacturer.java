/*
 * Routes each cooldown passed to ManasSkillInstance.setCoolDown through ManufacturerSkill, which
 * may change it before the method body uses it.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public class MixinManasSkillInstanceManufacturer {
    /**
     * ordinal 0 targets the first int argument, the cooldown, rather than mode; the mixin instance
     * is cast through Object to reach the skill instance itself.
     */
    @ModifyVariable(method = "setCoolDown", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int troverhaul$manufacturerAlteredMagicInitialCooldown(int cooldown, int originalCooldown, int mode) {
        return ManufacturerSkill.adjustMagicCooldownOnSet((ManasSkillInstance) (Object) this, cooldown, mode);
    }
}
