// Stand-in for ManasCore's ManasRace: a race definition with evolutions, intrinsic skills, ticking and attribute modifiers.
package io.github.manasmods.manascore.race.api;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD, EXTREME }

    /** One additive modifier the race puts on an attribute. */
    public record AttributeEntry(Holder<Attribute> attribute, double amount) { }

    private final List<AttributeEntry> attributeModifiers = new ArrayList<>();

    /**
     * This stub ignores the difficulty argument, whereas ManasCore keeps it on the race.
     */
    protected ManasRace(Difficulty difficulty) {
    }

    /** The id this race is registered under, or null while unregistered. */
    public ResourceLocation getRegistryName() {
        return RaceRegistry.RACES.getId(this);
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    protected void addAttributeModifier(Holder<Attribute> attribute, double amount) {
        this.attributeModifiers.add(new AttributeEntry(attribute, amount));
    }

    public List<AttributeEntry> getAttributeModifiers() {
        return Collections.unmodifiableList(this.attributeModifiers);
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
    }

    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return new ArrayList<>();
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }
}
