// Replacement for the Imitation Core API's ImitatorReplicaPolicy: how a replica is made and how long it lasts.
package com.github.syrabex.imitationcoreapi.api.imitator;

/**
 * @param lifetimeTicks       ticks before the replica is discarded
 * @param spawnDistance       blocks in front of the player where it appears
 * @param leashDistance       a replica farther than this from its owner is discarded
 * @param copyHealth          the replica gets the recorded max health
 * @param copyAttributes      the replica gets the recorded attribute base values
 * @param copySkills          the replica learns the recorded skills
 * @param copyName            the replica carries the recorded name after the prefix
 * @param showName            the name is shown above the replica
 * @param discardOnRevert     reverting discards the player's replicas
 * @param singleReplica       a new replica discards the previous one
 * @param namePrefix          text in front of the replica's name
 */
public record ImitatorReplicaPolicy(int lifetimeTicks, double spawnDistance, double leashDistance,
                                    boolean copyHealth, boolean copyAttributes, boolean copySkills,
                                    boolean copyName, boolean showName, boolean discardOnRevert,
                                    boolean singleReplica, String namePrefix) {
}
