// Stand-in for ManasCore's race storage: the race id and its tag kept in the entity's persistent data.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class RaceStorage implements Races {
    public static final String KEY = "manascore:race";
    private static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("manascore", "race");
    private final LivingEntity entity;

    public RaceStorage(LivingEntity entity) {
        this.entity = entity;
    }

    private CompoundTag data() {
        CompoundTag persistent = this.entity.getPersistentData();
        if (!persistent.contains(KEY)) {
            persistent.put(KEY, new CompoundTag());
        }
        return persistent.getCompound(KEY);
    }

    @Override
    public Optional<ManasRaceInstance> getRace() {
        CompoundTag data = data();
        if (!data.contains("Race")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(data.getString("Race"));
        ManasRace race = id == null ? null : RaceRegistry.RACES.get(id);
        if (race == null) {
            return Optional.empty();
        }
        ManasRaceInstance instance = race.createDefaultInstance();
        if (!data.contains("Tag")) {
            data.put("Tag", new CompoundTag());
        }
        instance.setTag(data.getCompound("Tag"));
        return Optional.of(instance);
    }

    @Override
    public boolean setRace(ResourceLocation raceId, boolean evolution) {
        ManasRace race = raceId == null ? null : RaceRegistry.RACES.get(raceId);
        return race != null && setRace(race, evolution);
    }

    @Override
    public boolean setRace(ManasRace race, boolean evolution) {
        ResourceLocation id = race == null ? null : race.getRegistryName();
        if (id == null) {
            return false;
        }
        applyAttributes(race);
        CompoundTag data = data();
        data.putString("Race", id.toString());
        data.put("Tag", new CompoundTag());
        data.putBoolean("Evolved", evolution);
        markDirty();
        return true;
    }

    /** Replaces the previous race's modifiers with the new race's (one modifier per attribute). */
    public void applyAttributes(ManasRace race) {
        getRace().ifPresent(previous -> {
            for (ManasRace.AttributeEntry entry : previous.getRace().getAttributeModifiers()) {
                AttributeInstance instance = this.entity.getAttribute(entry.attribute());
                if (instance != null) {
                    instance.removeModifier(MODIFIER_ID);
                }
            }
        });
        for (ManasRace.AttributeEntry entry : race.getAttributeModifiers()) {
            AttributeInstance instance = this.entity.getAttribute(entry.attribute());
            if (instance != null) {
                instance.addOrReplacePermanentModifier(new AttributeModifier(MODIFIER_ID, entry.amount(), AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    @Override
    public void markDirty() {
        data().putBoolean("Dirty", true);
    }
}
