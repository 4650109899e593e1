/*
 * Injects at the start of the living entity's mob-type getter and, for a player whose active
 * imitation is a mob form with a type id, returns a type chosen from that id instead. Each step
 * from capability to active entry to snapshot to id returns early on null or a non-mob form,
 * leaving the normal result.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationSnapshots;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the player's MobType when currently transformed as a mob.
 *
 * <p>If the active transformation isn't a mob form,
 * this inject does nothing, so the vanilla behavior remains.
 */
@Mixin(LivingEntity.class)
public abstract class MixinPlayerMobType {

    @Inject(method = {"getMobType", "m_6336_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void troverhaul$overrideMobType(CallbackInfoReturnable<MobType> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The mixin applies to every living entity, so non-players return here and keep their
        // normal type.
        if (!(self instanceof Player player)) return;

        var cap = ImitationLibraryCapability.get(player);
        if (cap == null) return;

        var active = cap.getActive();
        if (active == null) return;

        ImitationSnapshots.ImitationFormSnapshot snap = active.formSlot.snapshot();
        if (!snap.isMobForm()) return;

        String id = snap.mobTypeId();
        if (id == null) return;

        MobType type = fromId(id);
        if (type != null) {
            cir.setReturnValue(type);
        }
    }

    private static MobType fromId(String id) {
        if (id == null) return null;
        // Lowercasing with the root locale makes matching case-insensitive, so "Undead" and
        // "UNDEAD" pick the same constant.
        String key = id.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "undead" -> MobType.f_21641_;
            case "arthropod" -> MobType.f_21642_;
            case "illager" -> MobType.f_21643_;
            case "water" -> MobType.f_21644_;
            case "undefined" -> MobType.f_21640_;
            // Unrecognised ids get the same constant as "undefined", so a mob form that carries an
            // id always has its type replaced.
            default -> MobType.f_21640_;
        };
    }
}
