// Replacement for the Imitation Core API's ImitatorProgressionPolicy: mastery earned per executed use of each mode.
package com.github.syrabex.imitationcoreapi.api.imitator;

public record ImitatorProgressionPolicy(int recordReward, int transformReward, int replicaReward) {
    public static final ImitatorProgressionPolicy DEFAULT = new ImitatorProgressionPolicy(1, 1, 2);

    public int reward(ImitatorSkillMode mode) {
        return switch (mode) {
            case RECORD -> recordReward;
            case TRANSFORM -> transformReward;
            case REPLICA -> replicaReward;
        };
    }
}
