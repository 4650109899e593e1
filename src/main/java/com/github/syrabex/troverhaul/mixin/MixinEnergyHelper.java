/*
 * Gives a global Sentient Being charge the first chance at two EnergyHelper energy checks. Both
 * hooks run at the head of these static methods and ask MagiculeRedirectHelper whether it took
 * over the cost. A non-null answer becomes the result and the original check is skipped, while
 * null lets the original code run unchanged.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.util.MagiculeRedirectHelper;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnergyHelper.class)
public class MixinEnergyHelper {

    @Inject(
        method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void troverhaul$sentientBeingGlobalPayment(LivingEntity entity,
                                                              double apCost,
                                                              double mpCost,
                                                              CallbackInfoReturnable<Boolean> cir) {
        // Null means the charge was not redirected; a Boolean is taken as the final out-of-energy
        // verdict for both the AP and MP costs.
        Boolean redirected = MagiculeRedirectHelper.tryGlobalSentientBeingEnergyCharge(entity, apCost, mpCost);
        if (redirected != null) {
            cir.setReturnValue(redirected);
        }
    }

    @Inject(
        method = "isOutOfMagiculeConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void troverhaul$sentientBeingGlobalMagiculeConsume(LivingEntity entity,
                                                                      double cost,
                                                                      double remain,
                                                                      CallbackInfoReturnable<Double> cir) {
        // A Double here replaces the value the method would have computed from cost and remain;
        // null falls through to the original consumption.
        Double redirected = MagiculeRedirectHelper.tryGlobalSentientBeingMagiculeConsume(entity, cost, remain);
        if (redirected != null) {
            cir.setReturnValue(redirected);
        }
    }
}
