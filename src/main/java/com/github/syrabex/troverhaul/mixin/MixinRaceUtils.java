/*
 * Changes two RaceUtils checks for living entities of CHAOS alignment: such entities are never
 * affected by holy exposure, and they may awaken as a hero while fighting a qualifying boss. In
 * every other case the hooks return without setting a value, so the original methods decide.
 */
package com.github.syrabex.troverhaul.mixin;

import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaceUtils.class, remap = false)
public final class MixinRaceUtils {

    @Inject(method = "isAffectedByHolyExposure", at = @At("HEAD"), cancellable = true)
    private static void troverhaul$chaosIgnoresHolyExposure(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only living entities have their existence read here; anything else goes on to the
        // original check.
        if (entity instanceof LivingEntity living
            && TensuraStorages.getExistenceFrom(living).getAlignment() == Alignment.CHAOS) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canAwaken", at = @At("HEAD"), cancellable = true)
    private static void troverhaul$chaosMajinCanBecomeHero(LivingEntity entity, boolean isHero, CallbackInfoReturnable<Boolean> cir) {
        if (!isHero) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // A non-CHAOS alignment, a pending harvest gift tick, an earlier awakening or a missing
        // hero egg each leaves the decision to the original canAwaken.
        if (existence.getAlignment() != Alignment.CHAOS || existence.getHarvestGiftTick() > 0
            || RaceUtils.isAlreadyAwakened(entity, existence) || !existence.isHeroEgg()) {
            return;
        }

        if (RaceUtils.isFightingBossForHero(entity)) {
            cir.setReturnValue(true);
        }
    }
}
