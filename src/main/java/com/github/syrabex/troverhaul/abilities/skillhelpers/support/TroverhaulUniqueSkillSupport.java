/*
 * Shared helpers for unique skills: reading current or base EP, finding nearby allies or
 * subordinates, thin pass-throughs for targeting, magicule cost and mastery, and the lifecycle of
 * temporary creations. markTemporaryCreation tags a creation's persistent data with its owner
 * UUID, lifetime and optional target. The recall, count and dismiss methods later find creations
 * by matching that owner tag within a cube around the owner. sanitizeTemporaryCreationData strips
 * AI, leash, anger and target keys from a raw entity tag.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.support;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TroverhaulUniqueSkillSupport {
    private TroverhaulUniqueSkillSupport() {
    }

    /**
     * Players read current EP from the player capability; every other entity uses the generic EP
     * value, so ep and baseEp return the same number for non-players.
     */
    public static double ep(LivingEntity entity) {
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getCurrentEP(player);
        }
        return TensuraEPCapability.getEP(entity);
    }

    /**
     * Players get their base EP here instead of their current EP; non-players fall back to the
     * same generic EP as ep.
     */
    public static double baseEp(LivingEntity entity) {
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getBaseEP(player);
        }
        return TensuraEPCapability.getEP(entity);
    }

    /**
     * The source itself and dead entities never count; a living target counts if it is allied to
     * the source by team or is a subordinate of the source.
     */
    public static boolean isAllyOrSubordinate(LivingEntity source, LivingEntity target) {
        return target != source && target.isAlive()
                && (target.isAlliedTo(source) || SubordinateHelper.isSubordinate(source, target));
    }

    public static List<LivingEntity> nearbyAllies(LivingEntity source, double range) {
        // The search box is the source's block cube grown by range on every side, so it is a cube
        // rather than a sphere; matches are sorted by squared distance, nearest first.
        return source.level().getEntitiesOfClass(LivingEntity.class, new AABB(source.blockPosition()).inflate(range),
                        target -> isAllyOrSubordinate(source, target)).stream()
                .sorted(Comparator.comparingDouble(source::distanceToSqr))
                .toList();
    }

    public static LivingEntity target(LivingEntity source, double range, boolean includeAllies) {
        return TroverhaulSkillHelper.getTargetingEntity(source, range, includeAllies);
    }

    /**
     * Returns the result of outOfMagicule unchanged; elsewhere in this code a true result from
     * that helper makes the caller stop, so true here does not mean the cost was paid.
     */
    public static boolean spend(LivingEntity entity, double amount) {
        return TroverhaulSkillHelper.outOfMagicule(entity, amount);
    }

    public static void mastery(ManasSkillInstance instance, LivingEntity entity, int amount) {
        TroverhaulSkillMath.addMastery(instance, entity, amount);
    }

    /**
     * The target UUID is stored only when target is non-null, but Mob.setTarget always runs, so a
     * null target clears any current target. Clearing the last attacker and the anger of neutral
     * mobs keeps the creation from acting on earlier hostility.
     */
    public static void markTemporaryCreation(Player owner, LivingEntity creation, int lifeTicks, LivingEntity target) {
        creation.getPersistentData().putInt("Troverhaul.Unique.TempLife", lifeTicks);
        creation.getPersistentData().putUUID("Troverhaul.Unique.TempOwner", owner.getUUID());
        creation.getPersistentData().putBoolean("Troverhaul.Unique.MirrorCreation", true);
        if (target != null) {
            creation.getPersistentData().putUUID("Troverhaul.Unique.TempTarget", target.getUUID());
        }
        if (creation instanceof Mob mob) {
            mob.setTarget(target);
            mob.setLastHurtByMob(null);
        }
        if (creation instanceof NeutralMob neutralMob) {
            neutralMob.stopBeingAngry();
        }
    }

    /**
     * Removing an absent key does nothing, so this can run on any entity tag, whether or not it
     * holds these entries.
     */
    public static void sanitizeTemporaryCreationData(CompoundTag raw) {
        raw.remove("Brain");
        raw.remove("Leash");
        raw.remove("AngerTime");
        raw.remove("AngryAt");
        raw.remove("HurtByTimestamp");
        raw.remove("AttackTarget");
        raw.remove("Target");
    }

    /**
     * Without the owner tag this is false; a null ownerId also gives false, because
     * UUID.equals(null) is false.
     */
    public static boolean isOwnedTemporaryCreation(LivingEntity creation, UUID ownerId) {
        return creation.getPersistentData().hasUUID("Troverhaul.Unique.TempOwner")
                && creation.getPersistentData().getUUID("Troverhaul.Unique.TempOwner").equals(ownerId);
    }

    public static int recallTemporaryCreations(Player owner, double range) {
        List<LivingEntity> creations = owner.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                creation -> isOwnedTemporaryCreation(creation, owner.getUUID())
        );
        int index = 0;
        for (LivingEntity creation : creations) {
            // Line the creations up behind the owner, one block further back each
            Vec3 back = owner.getLookAngle().scale(-2.0D - index);
            creation.teleportTo(owner.getX() + back.x, owner.getY(), owner.getZ() + back.z);
            if (creation instanceof Mob mob) {
                // Clearing the target stops recalled creations from resuming an attack after the
                // teleport.
                mob.setTarget(null);
            }
            index++;
        }
        return creations.size();
    }

    public static int countTemporaryCreations(Player owner, double range) {
        return owner.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                creation -> isOwnedTemporaryCreation(creation, owner.getUUID())
        ).size();
    }

    public static int dismissTemporaryCreations(Player owner, double range) {
        List<LivingEntity> creations = owner.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                creation -> isOwnedTemporaryCreation(creation, owner.getUUID())
        );
        // discard removes each entity outright rather than killing it, and the count returned is
        // how many were removed.
        creations.forEach(Entity::discard);
        return creations.size();
    }
}
