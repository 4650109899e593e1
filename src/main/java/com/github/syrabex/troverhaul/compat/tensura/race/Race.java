package com.github.syrabex.troverhaul.compat.tensura.race;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal race type: exposes only a registry id.
 */
public interface Race {
    /** Registry name of this race, or {@code null} when unregistered. */
    @Nullable
    ResourceLocation getRegistryName();
}
