/*
 * Outcome of a cast attempt: READY carries the chant length, deity key, authority and the grace
 * and magicules spent, while failure() gives every other status with zeros and an empty key.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

public record HolyCastResult(Status status, int chantTicks, String deityKey, double authority,
                             double reservedGrace, double spentMagicules) {
    public enum Status { READY, NO_FAITH, DORMANT_DEITY, FAITH_TOO_LOW, TIER_FORBIDDEN, INSUFFICIENT_COMPUTATION, GRACE_WITHHELD, INSUFFICIENT_MAGICULES, INSUFFICIENT_GRACE, NO_VALID_EFFECT }
    public static HolyCastResult failure(Status status) { return new HolyCastResult(status, 0, "", 0.0, 0.0, 0.0); }
    public boolean ready() { return status == Status.READY; }
}
