/*
 * Exposes twelve of Tensura's status effects as suppliers of holders, each built by host from a
 * lambda that names the host's registry entry. Nothing from Tensura's effect class is read when
 * this class loads; the field read and the getReference call both run only inside get(). Callers
 * pass these suppliers around and call get() at the point they need the Holder, for example to
 * apply or test an effect.
 */
package com.github.syrabex.troverhaul.compat.tensura.registry.effects;

import java.util.function.Supplier;

import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/**
 * Tensura's status effects as holders. Each {@code get()} looks the effect up again, so the
 * fields can be read before the host's effects are registered.
 */
public final class TensuraMobEffects {
    /**
     * Each field passes a lambda rather than the RegistrySupplier itself, so Tensura's static
     * field is read at get() time and not while this class initialises.
     */
    public static final Supplier<Holder<MobEffect>> ALLY_BOOST = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.ALLY_BOOST);
    public static final Supplier<Holder<MobEffect>> BURDEN = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.BURDEN);
    public static final Supplier<Holder<MobEffect>> FEAR = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.FEAR);
    public static final Supplier<Holder<MobEffect>> FRAGILITY = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.FRAGILITY);
    public static final Supplier<Holder<MobEffect>> HAKI_COAT = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.HAKI_COAT);
    public static final Supplier<Holder<MobEffect>> INSTANT_REGENERATION = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.INSTANT_REGENERATION);
    public static final Supplier<Holder<MobEffect>> MAGICULE_REGENERATION = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MAGICULE_REGENERATION);
    public static final Supplier<Holder<MobEffect>> MIND_CONTROL = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MIND_CONTROL);
    public static final Supplier<Holder<MobEffect>> SELF_REGENERATION = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.SELF_REGENERATION);
    public static final Supplier<Holder<MobEffect>> SEVERANCE_BLADE = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.SEVERANCE_BLADE);
    public static final Supplier<Holder<MobEffect>> SPEARHEAD = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.SPEARHEAD);
    public static final Supplier<Holder<MobEffect>> STRENGTHEN = host(() -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.STRENGTHEN);

    /**
     * Only holds constants, so it is never instantiated.
     */
    private TensuraMobEffects() {
    }

    /**
     * Two layers of deferral: the argument defers reading Tensura's field, and the returned lambda
     * defers turning that entry into a Holder.
     */
    private static Supplier<Holder<MobEffect>> host(Supplier<RegistrySupplier<MobEffect>> effect) {
        // No caching here: each get() reads the entry and calls getReference again, so a value
        // read before registration is not kept.
        return () -> io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(effect.get());
    }
}
