/*
 * Declares two custom statistic ids through an Architectury deferred register. The ids are built
 * and queued while the class initialises, and register then submits the queue, without an event
 * bus.
 */
package com.github.syrabex.troverhaul.registry;

import dev.architectury.registry.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class TroverhaulStats {
    private static final DeferredRegister<ResourceLocation> CUSTOM_STATS =
            DeferredRegister.create("troverhaul", Registries.CUSTOM_STAT);

    public static final ResourceLocation LIFETIME_SUBORDINATES =
            registerCustomStat("lifetime_subordinates");

    public static final ResourceLocation LIFETIME_NAMED_SUBORDINATES =
            registerCustomStat("lifetime_named_subordinates");

    private TroverhaulStats() {
    }

    /**
     * Calling this static method initialises the class first, so both stats are already queued
     * when the register is submitted.
     */
    public static void register() {
        CUSTOM_STATS.register();
    }

    /**
     * For custom stats the registered entry is the id itself, so the supplier returns the same
     * ResourceLocation that is returned here. For example, "lifetime_subordinates" gives
     * troverhaul:lifetime_subordinates in both places, and the fields are usable as ids before the
     * registry is filled.
     */
    private static ResourceLocation registerCustomStat(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("troverhaul", path);
        CUSTOM_STATS.register(path, () -> id);
        return id;
    }
}
