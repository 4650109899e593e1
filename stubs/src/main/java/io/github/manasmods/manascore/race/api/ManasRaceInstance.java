// Stand-in for ManasCore's ManasRaceInstance: one entity's race, with its id, tags and saved state.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag = new CompoundTag();

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return this.race;
    }

    public ResourceLocation getRaceId() {
        return this.race.getRegistryName();
    }

    /** True when the race's id is listed in the given race tag. */
    public boolean is(TagKey<ManasRace> tagKey) {
        ResourceLocation id = getRaceId();
        return id != null && RaceRegistry.isInTag(tagKey, id);
    }

    /** Starts the race ability's cooldown, in seconds; it is held in the instance's tag. */
    public void setCooldown(int seconds) {
        this.tag.putInt("Cooldown", Math.max(0, seconds));
    }

    public int getCooldown() {
        return this.tag.getInt("Cooldown");
    }

    public boolean onCooldown() {
        return getCooldown() > 0;
    }

    /** Counts the cooldown down by one second. */
    public void decreaseCooldown() {
        int cooldown = getCooldown();
        if (cooldown > 0) {
            this.tag.putInt("Cooldown", cooldown - 1);
        }
    }

    /** The host's per-tick step: counts the cooldown down once a second and runs the race's tick. */
    public void tick(LivingEntity entity) {
        if (entity.tickCount % 20 == 0) {
            decreaseCooldown();
        }
        if (this.race.canTick(this, entity)) {
            this.race.onTick(this, entity);
        }
    }

    /** The race ability key: runs the race's ability unless it is cooling down. */
    public boolean activateAbility(LivingEntity entity) {
        if (onCooldown()) {
            return false;
        }
        this.race.onActivateAbility(this, entity);
        return true;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag == null ? new CompoundTag() : tag;
    }
}
