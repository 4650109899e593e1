/*
 * Adds a hook to the end of TensuraFlyingProjectile's static applyWarpShot so that each warp shot
 * reporting success is credited to its shooter through UltimateEvolutionProgress; with remap
 * disabled, the target method name is matched as written.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraFlyingProjectile.class, remap = false)
public abstract class MixinTensuraFlyingProjectileProgress {
    @Inject(method = "applyWarpShot", at = @At("RETURN"))
    private static void troverhaul$recordTravelerWarpShot(
            Projectile projectile,
            Entity shooter,
            float scale,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Boolean.TRUE.equals tolerates a null return value without unboxing, so a false or null
        // result records nothing; running at RETURN means the shot has already been applied.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            UltimateEvolutionProgress.recordWarpShot(shooter);
        }
    }
}
