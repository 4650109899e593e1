package com.github.syrabex.troverhaul.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LookAtPlayerGoal.class, remap = false)
public abstract class FixLookAtPlayerGoalMixin {

    @Shadow
    protected Mob mob;

    @Shadow
    protected Entity lookAt;

    /**
     * Checks run left to right, so the mob is tested for null before its look control is read, and
     * the target for null before isAlive is called.
     */
    private boolean troverhaul$isInvalid() {
        return this.mob == null ||
               this.mob.getLookControl() == null ||
               this.lookAt == null ||
               !this.lookAt.isAlive();
    }

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void troverhaul$guardCanUse(CallbackInfoReturnable<Boolean> cir) {
        // Forcing false at the head skips the original check entirely, so the goal never starts
        // against a missing mob or look control; the target is chosen by the original check.
        if (this.mob == null || this.mob.getLookControl() == null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
    private void troverhaul$guardContinue(CallbackInfoReturnable<Boolean> cir) {
        // Guards mob, look control and target, so a goal already running stops once the target dies or goes null
        // instead of continuing.
        if (troverhaul$isInvalid()) {
            cir.setReturnValue(false);
        }
    }
}
