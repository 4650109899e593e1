/*
 * Replaces the eye height of the client's own player with the camera height of their current
 * disguise, limited to 0.15–12 blocks. Other entities, and other players seen on this client, keep
 * the vanilla value, as does the local player when no disguise or no positive height is known.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.client.imitator.ImitatorClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the eye height used by {@code Entity.getEyeHeight()} for the locally controlled
 * player while they are disguised.
 */
@Mixin(Entity.class)
public abstract class MixinEntityEyeHeight {

    /**
     * Injecting at RETURN lets the vanilla value be computed first, and `cancellable` is what
     * allows `setReturnValue` to replace it.
     */
    @Inject(method = "getEyeHeight()F", at = @At("RETURN"), cancellable = true, remap = false)
    private void troverhaul$imitatorEyeHeight(CallbackInfoReturnable<Float> cir) {
        Entity entity = (Entity) (Object) this;
        Minecraft minecraft = Minecraft.getInstance();

        // Both checks are needed: the entity must be a `LocalPlayer` and must also be the instance
        // that `Minecraft.player` points to.
        if (!(entity instanceof LocalPlayer player) || minecraft.player != player) {
            return;
        }

        // Example: a height of 20.0 becomes 12.0 and 0.05 becomes 0.15, while 0 or a negative
        // height is filtered out and leaves the vanilla result unchanged.
        ImitatorClientState.get(player)
                .map(ImitatorClientState.Disguise::cameraHeight)
                .filter(height -> height > 0.0D)
                .ifPresent(height -> cir.setReturnValue(Mth.clamp(height.floatValue(), 0.15F, 12.0F)));
    }
}
