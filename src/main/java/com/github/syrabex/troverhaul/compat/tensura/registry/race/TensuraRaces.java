package com.github.syrabex.troverhaul.compat.tensura.registry.race;

import com.github.syrabex.troverhaul.compat.tensura.race.Race;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Race registry access.
 */
public final class TensuraRaces {
    private TensuraRaces() {
    }

    /**
     * Supplier for the race registry; returns {@code null} by default (registry unavailable).
     */
    public static Supplier<Registry<Race>> RACE_REGISTRY = () -> null;

    /** Resolve a race by namespaced id, or {@code null} when unknown or registry missing. */
    @Nullable
    public static Race byId(ResourceLocation id) {
        if (id == null) return null;
        Registry<Race> reg = RACE_REGISTRY.get();
        if (reg == null) return null;
        // Lookup failures of any kind are treated as an unknown race.
        try {
            return reg.get(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
