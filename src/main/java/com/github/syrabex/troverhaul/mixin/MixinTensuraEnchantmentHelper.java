/*
 * Adjusts Tensura enchantment level lookups in two ways. When tensura:breathing_support is
 * requested but is absent from the world's enchantment registry, both getEnchantmentLevel
 * overloads answer 0 at their head instead of running. For the entity overload, a level stored by
 * the Scavenger skill also replaces the result at return when it is higher than the computed
 * level.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.abilities.skills.unique.ScavengerSkill;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraEnchantmentHelper.class, remap = false)
public class MixinTensuraEnchantmentHelper {
    /**
     * Identifier compared against the requested key's location; only this one enchantment gets the
     * missing-registry guard.
     */
    private static final ResourceLocation TROVERHAUL$BREATHING_SUPPORT =
            ResourceLocation.fromNamespaceAndPath("tensura", "breathing_support");

    @Inject(method = "getEnchantmentLevel(Lnet/minecraft/world/level/Level;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("HEAD"), cancellable = true)
    private static void troverhaul$missingBreathingSupportItem(Level level, ResourceKey<Enchantment> enchantment,
                                                               ItemStack stack,
                                                               CallbackInfoReturnable<Integer> cir) {
        // Answering 0 early keeps the original lookup from running against an enchantment the
        // registry lacks.
        if (troverhaul$isMissingBreathingSupport(level, enchantment)) {
            cir.setReturnValue(0);
        }
    }

    @Inject(method = "getEnchantmentLevel(Lnet/minecraft/world/level/Level;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/entity/LivingEntity;)I",
            at = @At("HEAD"), cancellable = true)
    private static void troverhaul$missingBreathingSupportEntity(Level level, ResourceKey<Enchantment> enchantment,
                                                                 LivingEntity entity,
                                                                 CallbackInfoReturnable<Integer> cir) {
        if (troverhaul$isMissingBreathingSupport(level, enchantment)) {
            cir.setReturnValue(0);
        }
    }

    /**
     * Keeps the larger of the computed and stored levels. For example, a computed level of 1 and a
     * stored level of 3 give 3, while a stored level of 0 leaves the result unchanged.
     */
    @Inject(method = "getEnchantmentLevel(Lnet/minecraft/world/level/Level;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/entity/LivingEntity;)I",
            at = @At("RETURN"), cancellable = true)
    private static void troverhaul$scavengerStoredTraitLevel(Level level, ResourceKey<Enchantment> enchantment,
                                                             LivingEntity entity,
                                                             CallbackInfoReturnable<Integer> cir) {
        int storedLevel = ScavengerSkill.storedTraitLevel(entity, enchantment);
        if (storedLevel > cir.getReturnValue()) {
            cir.setReturnValue(storedLevel);
        }
    }

    /**
     * True only for the breathing_support key when its holder cannot be found in the level's
     * registry; registryOrThrow throws if the enchantment registry itself is absent.
     */
    private static boolean troverhaul$isMissingBreathingSupport(Level level, ResourceKey<Enchantment> enchantment) {
        return enchantment.location().equals(TROVERHAUL$BREATHING_SUPPORT)
                && level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(enchantment).isEmpty();
    }
}
