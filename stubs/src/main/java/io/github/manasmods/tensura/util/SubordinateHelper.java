// Stand-in for Tensura's SubordinateHelper: who owns a subordinate (its existence owners) and the orders given to it.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

public final class SubordinateHelper {
    /** Persistent-data keys under which a subordinate keeps its current command and behaviour. */
    public static final String COMMAND_KEY = "TensuraSubordinateCommand";
    public static final String BEHAVIOUR_KEY = "TensuraSubordinateBehaviour";

    private SubordinateHelper() {
    }

    /** The owner's UUID: a temporary owner (mind control) before the permanent one; null if none. */
    @Nullable
    public static UUID getSubordinateOwnerUUID(Entity entity) {
        IExistence existence = entity == null ? null : TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return null;
        UUID temporary = existence.getTemporaryOwner();
        return temporary != null ? temporary : existence.getPermanentOwner();
    }

    /** The owner as a living entity in the subordinate's level, or null when absent or not loaded. */
    @Nullable
    public static LivingEntity getSubordinateOwner(Entity entity) {
        UUID ownerId = getSubordinateOwnerUUID(entity);
        if (ownerId == null || entity.level() == null) return null;
        Entity owner = entity.level().getPlayerByUUID(ownerId);
        if (owner == null && entity.level() instanceof ServerLevel serverLevel) {
            owner = serverLevel.getEntity(ownerId);
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    /** Whether the entity is owned by the given owner (temporarily or permanently). */
    public static boolean isSubordinate(@Nullable Entity owner, @Nullable Entity entity) {
        if (owner == null || entity == null || owner == entity) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return false;
        UUID ownerId = owner.getUUID();
        return ownerId.equals(existence.getTemporaryOwner()) || ownerId.equals(existence.getPermanentOwner());
    }

    /** Drops the subordinate's attack target. */
    public static void removeTarget(Mob mob) {
        mob.setTarget(null);
    }

    public static void setFollow(Mob mob) {
        setCommand(mob, "follow");
    }

    public static void setStay(Mob mob) {
        setCommand(mob, "stay");
    }

    public static void setWander(Mob mob) {
        setCommand(mob, "wander");
    }

    public static void setPassive(Mob mob) {
        setBehaviour(mob, "passive");
        removeTarget(mob);
    }

    public static void setNeutral(Mob mob) {
        setBehaviour(mob, "neutral");
    }

    public static void setProtect(Mob mob) {
        setBehaviour(mob, "protect");
    }

    public static void setAggressive(Mob mob) {
        setBehaviour(mob, "aggressive");
    }

    private static void setCommand(Mob mob, String command) {
        mob.getPersistentData().putString(COMMAND_KEY, command);
    }

    private static void setBehaviour(Mob mob, String behaviour) {
        mob.getPersistentData().putString(BEHAVIOUR_KEY, behaviour);
    }
}
