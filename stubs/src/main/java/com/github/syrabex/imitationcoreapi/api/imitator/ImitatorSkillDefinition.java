// Replacement for the Imitation Core API's ImitatorSkillDefinition: a skill's costs and policies, given to the core on each use.
package com.github.syrabex.imitationcoreapi.api.imitator;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ImitatorSkillDefinition {
    private final ResourceLocation id;
    private final String name;
    private final String description;
    private final Map<ImitatorSkillMode, ImitatorSkillCost> costs;
    private final ImitatorProgressionPolicy progressionPolicy;
    private final ImitatorMirrorSyncPolicy perfectFormPolicy;
    private final ImitatorSkillCopyPolicy copiedSkillPolicy;
    private final int transformDurationMinutes;
    private final ImitatorReplicaPolicy replicaPolicy;

    private ImitatorSkillDefinition(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
        this.costs = new EnumMap<>(builder.costs);
        this.progressionPolicy = builder.progressionPolicy;
        this.perfectFormPolicy = builder.perfectFormPolicy;
        this.copiedSkillPolicy = builder.copiedSkillPolicy;
        this.transformDurationMinutes = builder.transformDurationMinutes;
        this.replicaPolicy = builder.replicaPolicy;
    }

    public static Builder builder(ResourceLocation id, String name, String description) {
        return new Builder(id, name, description);
    }

    /** The cost of a mode; a mode with no cost set is free. */
    public ImitatorSkillCost cost(ImitatorSkillMode mode) {
        return costs.getOrDefault(mode, ImitatorSkillCost.FREE);
    }

    public ImitatorProgressionPolicy progressionPolicy() {
        return progressionPolicy;
    }

    public ImitatorMirrorSyncPolicy perfectFormPolicy() {
        return perfectFormPolicy;
    }

    public ImitatorSkillCopyPolicy copiedSkillPolicy() {
        return copiedSkillPolicy;
    }

    /** Minutes a transformation lasts; 0 means until reverted. */
    public int transformDurationMinutes() {
        return transformDurationMinutes;
    }

    public ImitatorReplicaPolicy replicaPolicy() {
        return replicaPolicy;
    }

    public static final class Builder {
        private final ResourceLocation id;
        private final String name;
        private final String description;
        private final Map<ImitatorSkillMode, ImitatorSkillCost> costs = new EnumMap<>(ImitatorSkillMode.class);
        private ImitatorProgressionPolicy progressionPolicy = ImitatorProgressionPolicy.DEFAULT;
        private ImitatorMirrorSyncPolicy perfectFormPolicy;
        private ImitatorSkillCopyPolicy copiedSkillPolicy = ImitatorSkillCopyPolicy.builder().build();
        private int transformDurationMinutes;
        private ImitatorReplicaPolicy replicaPolicy;

        private Builder(ResourceLocation id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public Builder learningCost(long value) {
            return this;
        }

        public Builder mastery(long minimum, long maximum) {
            return this;
        }

        public Builder modeCost(ImitatorSkillMode mode, ImitatorSkillCost cost) {
            this.costs.put(mode, cost);
            return this;
        }

        public Builder progressionPolicy(ImitatorProgressionPolicy value) {
            this.progressionPolicy = value;
            return this;
        }

        public Builder perfectFormPolicy(ImitatorMirrorSyncPolicy value) {
            this.perfectFormPolicy = value;
            return this;
        }

        public Builder copiedSkillPolicy(ImitatorSkillCopyPolicy value) {
            this.copiedSkillPolicy = value;
            return this;
        }

        public Builder transformDurationMinutes(int value) {
            this.transformDurationMinutes = value;
            return this;
        }

        public Builder forceAutoJump(boolean value) {
            return this;
        }

        public Builder replicaPolicy(ImitatorReplicaPolicy value) {
            this.replicaPolicy = value;
            return this;
        }

        public ImitatorSkillDefinition build() {
            return new ImitatorSkillDefinition(this);
        }
    }
}
