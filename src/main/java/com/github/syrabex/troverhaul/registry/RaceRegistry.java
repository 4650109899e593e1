/*
 * Registers four races with ManasCore's race registry through static fields, so they are queued
 * when this class is first loaded. On register, it also adds the shadow race id to Tensura's
 * reincarnation config. That step appends the id to the starting and random race lists only where
 * it is missing, and it saves only if a list changed, so repeated calls leave the file untouched.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.race.ErebusIncarnateRace;
import com.github.syrabex.troverhaul.race.ShadowRace;
import com.github.syrabex.troverhaul.race.ShadowwalkerRace;
import com.github.syrabex.troverhaul.race.VoidwalkerRace;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class RaceRegistry {
    /**
     * Must equal the namespace and path of SHADOW below, because the config lists match races by
     * this string.
     */
    private static final String SHADOW_ID = "troverhaul:shadow";

    /**
     * These register calls run during static initialisation, which the first call to register
     * triggers.
     */
    public static final RegistrySupplier<ManasRace> SHADOW = io.github.manasmods.manascore.race.impl.RaceRegistry.RACES.register(
            ResourceLocation.fromNamespaceAndPath("troverhaul", "shadow"),
            ShadowRace::new
    );

    public static final RegistrySupplier<ManasRace> SHADOWWALKER = io.github.manasmods.manascore.race.impl.RaceRegistry.RACES.register(
            ResourceLocation.fromNamespaceAndPath("troverhaul", "shadowwalker"),
            ShadowwalkerRace::new
    );

    public static final RegistrySupplier<ManasRace> VOIDWALKER = io.github.manasmods.manascore.race.impl.RaceRegistry.RACES.register(
            ResourceLocation.fromNamespaceAndPath("troverhaul", "voidwalker"),
            VoidwalkerRace::new
    );

    public static final RegistrySupplier<ManasRace> EREBUS_INCARNATE = io.github.manasmods.manascore.race.impl.RaceRegistry.RACES.register(
            ResourceLocation.fromNamespaceAndPath("troverhaul", "erebus_incarnate"),
            ErebusIncarnateRace::new
    );

    /**
     * The call first initialises the class, queueing the four races, then patches the
     * reincarnation config.
     */
    public static void register(IEventBus eventBus) {
        Troverhaul.LOGGER.info("Registering Shadow race line");
        addShadowToReincarnationPools();
    }

    // Makes Shadow selectable as a starting race and eligible for random reincarnation
    private static void addShadowToReincarnationPools() {
        var config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        // A missing config or races section only logs a warning, and loading goes on without
        // Shadow in either pool.
        if (config == null || config.Races == null) {
            Troverhaul.LOGGER.warn("Could not add Shadow to Tensura's reincarnation race pools because the config is unavailable");
            return;
        }

        // Despite the names, these flags mean "needs changing": each is true when the id is absent
        // from that list.
        boolean startingChanged = !config.Races.startingRaces.contains(SHADOW_ID);
        boolean randomChanged = !config.Races.randomRaces.contains(SHADOW_ID);
        // Both lists already hold the id, as after an earlier save, so nothing is written.
        if (!startingChanged && !randomChanged) {
            return;
        }

        if (startingChanged) {
            config.Races.startingRaces = withShadow(config.Races.startingRaces);
        }
        if (randomChanged) {
            config.Races.randomRaces = withShadow(config.Races.randomRaces);
        }

        // Saved once, after both lists are updated, not once per list.
        config.save();
        Troverhaul.LOGGER.info("Added Shadow to Tensura's direct and random reincarnation race pools");
    }

    /**
     * Stored lists may be unmodifiable, since this method itself stores List.copyOf results, so it
     * copies into an ArrayList before adding. For example, ["a:x"] becomes an unmodifiable ["a:x",
     * "troverhaul:shadow"]. A null element in the list makes List.copyOf throw.
     */
    private static List<String> withShadow(List<String> races) {
        List<String> updated = new ArrayList<>(races);
        updated.add(SHADOW_ID);
        return List.copyOf(updated);
    }
}
