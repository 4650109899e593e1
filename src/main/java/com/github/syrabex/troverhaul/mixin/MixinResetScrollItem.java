/*
 * Hooks the reset scroll's full reset so that CarnationSkill handles the player first. The hook
 * runs at the head of resetEverything and does not cancel it, so the normal reset still follows.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ResetScrollItem.class, remap = false)
public final class MixinResetScrollItem {

    private MixinResetScrollItem() {
    }

    @Inject(method = "resetEverything(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"))
    private static void troverhaul$resetCarnationTransferGrantCaps(ServerPlayer player, CallbackInfo ci) {
        CarnationSkill.handleCharacterReset(player);
    }
}
