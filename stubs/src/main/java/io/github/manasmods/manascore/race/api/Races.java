// Stand-in for ManasCore's Races storage: the race an entity holds.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Races {
    Optional<ManasRaceInstance> getRace();

    /** Sets the race registered under the id; false when no such race is registered. */
    boolean setRace(ResourceLocation raceId, boolean evolution);

    boolean setRace(ManasRace race, boolean evolution);

    void markDirty();
}
