/*
 * Declares two mob effects, mirror_illusion and mirror_absorption, in a deferred register under
 * the troverhaul namespace. The holders resolve only after register has attached the register to
 * the mod bus and the registry events have run.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.effects.MirrorAbsorptionEffect;
import com.github.syrabex.troverhaul.effects.MirrorIllusionEffect;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    public static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "troverhaul");

    /**
     * The constructor reference acts as the supplier, so each effect instance is created when the
     * registry event fires, not when the class loads.
     */
    public static final DeferredHolder<net.minecraft.world.effect.MobEffect, MirrorIllusionEffect> MIRROR_ILLUSION =
            EFFECTS.register("mirror_illusion", MirrorIllusionEffect::new);

    public static final DeferredHolder<net.minecraft.world.effect.MobEffect, MirrorAbsorptionEffect> MIRROR_ABSORPTION =
            EFFECTS.register("mirror_absorption", MirrorAbsorptionEffect::new);

    private ModEffects() {
    }

    public static void register(IEventBus eventBus) {
        EFFECTS.register(eventBus);
    }
}
