// Stand-in for Minecraft's NeutralMob: a mob that turns angry at whoever attacks it, for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void setRemainingPersistentAngerTime(int ticks);

    void setPersistentAngerTarget(UUID target);

    /** Forgets the anger: no anger time, no anger target. */
    default void stopBeingAngry() {
        // Minecraft also clears the target and last attacker here.
        setRemainingPersistentAngerTime(0);
        setPersistentAngerTarget(null);
    }
}
