/*
 * Lets CarnationSkill clean up for a player whenever an existence reset begins. The hook runs at
 * the head of resetExistence, does not cancel it and ignores the three reset flags.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TensuraStorages.class, remap = false)
public final class MixinTensuraStorages {

    private MixinTensuraStorages() {
    }

    @Inject(method = "resetExistence(Lnet/minecraft/world/entity/LivingEntity;ZZZ)V", at = @At("HEAD"))
    private static void troverhaul$cleanupCarnationFamilyOnExistenceReset(LivingEntity entity, boolean resetName,
                                                                          boolean resetAlignment, boolean resetAwakening,
                                                                          CallbackInfo ci) {
        // Only ServerPlayer instances are handled; any other living entity passes straight on to
        // the reset.
        if (entity instanceof ServerPlayer player) {
            CarnationSkill.handlePlayerReset(player);
        }
    }
}
