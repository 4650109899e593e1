/*
 * Tracks ultimate-evolution progress around startHoldSkill in two steps. At the head it captures
 * an activation snapshot from the skill, its owner and the mode. At the return it records the
 * activation against that snapshot, but only when the start succeeded. The snapshot is held in a
 * per-storage field between the two hooks.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillStorage.class, remap = false)
public abstract class MixinSkillStorageProgress {

    /**
     * Carries the snapshot from the head hook to the return hook. It is cleared only after a
     * successful record, so after a failed start the old snapshot stays until the next call
     * overwrites it.
     */
    @Unique
    private UltimateEvolutionProgress.ActivationSnapshot troverhaul$activationSnapshot;

    @Shadow
    public abstract LivingEntity getOwner();

    @Inject(method = "startHoldSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;II)Z",
            at = @At("HEAD"))
    private void troverhaul$captureProgressStart(ManasSkillInstance skillInstance, int keyNumber, int mode,
                                                 CallbackInfoReturnable<Boolean> cir) {
        this.troverhaul$activationSnapshot =
            UltimateEvolutionProgress.captureActivation(skillInstance, this.getOwner(), mode);
    }

    @Inject(method = "startHoldSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;II)Z",
            at = @At("RETURN"))
    private void troverhaul$recordProgressActivation(ManasSkillInstance skillInstance, int keyNumber, int mode,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // A false or null return means the hold did not start, so nothing is recorded.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }

        UltimateEvolutionProgress.recordActivation(
            skillInstance,
            this.getOwner(),
            mode,
            this.troverhaul$activationSnapshot
        );
        this.troverhaul$activationSnapshot = null;
    }
}
