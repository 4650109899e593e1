/*
 * Helper layer for unique skills. It reads EP from the player or the generic capability, finds
 * allies and subordinates, and passes targeting, magicule use and mastery on to shared helpers. It
 * also tags spawned temporary creations with lifetime, owner and optional target keys in their
 * persistent data. The recall, count and dismiss methods then find the creations owned by a given
 * player inside a range box by matching that owner key.
 */
package com.github.syrabex.troverhaul.abilities.skills.support;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TroverhaulUniqueSkillSupport {
    private TroverhaulUniqueSkillSupport() {
    }

    public static double ep(LivingEntity entity) {
        // Players use current EP, other entities the general capability value; baseEp differs only
        // in using base EP for players.
        return entity instanceof Player player ? TensuraPlayerCapability.getCurrentEP(player) : TensuraEPCapability.getEP(entity);
    }

    public static double baseEp(LivingEntity entity) {
        return entity instanceof Player player ? TensuraPlayerCapability.getBaseEP(player) : TensuraEPCapability.getEP(entity);
    }

    public static boolean isAllyOrSubordinate(LivingEntity source, LivingEntity target) {
        // Excludes the source itself and dead entities before checking alliance or subordination.
        return target != source && target.isAlive() && (target.isAlliedTo(source) || SubordinateHelper.isSubordinate(source, target));
    }

    /**
     * The search area is a box around the source's block position, grown by range on every axis,
     * so corners reach past range; results are sorted nearest first.
     */
    public static List<LivingEntity> nearbyAllies(LivingEntity source, double range) {
        return source.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(source.blockPosition()).inflate(range),
                target -> isAllyOrSubordinate(source, target)).stream()
                .sorted(Comparator.comparingDouble(source::distanceToSqr)).toList();
    }

    public static LivingEntity target(LivingEntity source, double range, boolean includeAllies) {
        return TroverhaulSkillHelper.getTargetingEntity(source, range, includeAllies);
    }

    public static boolean spend(LivingEntity entity, double amount) {
        return TroverhaulSkillHelper.outOfMagicule(entity, amount);
    }

    public static void mastery(ManasSkillInstance instance, LivingEntity entity, int amount) {
        TroverhaulSkillMath.addMastery(instance, entity, amount);
    }

    /**
     * The target UUID is stored only when a target is given, and only Mob creations are also aimed
     * at it.
     */
    public static void markTemporaryCreation(Player owner, LivingEntity creation, int lifetimeTicks, LivingEntity target) {
        creation.getPersistentData().putInt("Troverhaul.Unique.TempLife", lifetimeTicks);
        creation.getPersistentData().putUUID("Troverhaul.Unique.TempOwner", owner.getUUID());
        creation.getPersistentData().putBoolean("Troverhaul.Unique.MirrorCreation", true);
        if (target != null) {
            creation.getPersistentData().putUUID("Troverhaul.Unique.TempTarget", target.getUUID());
        }
        if (creation instanceof Mob mob && target != null) {
            mob.setTarget(target);
        }
    }

    /**
     * Entities with no owner UUID never match.
     */
    public static boolean isOwnedTemporaryCreation(LivingEntity creation, UUID ownerId) {
        return creation.getPersistentData().hasUUID("Troverhaul.Unique.TempOwner")
                && creation.getPersistentData().getUUID("Troverhaul.Unique.TempOwner").equals(ownerId);
    }

    public static int recallTemporaryCreations(Player owner, double range) {
        List<LivingEntity> creations = owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                entity -> isOwnedTemporaryCreation(entity, owner.getUUID()));
        int count = 0;
        for (LivingEntity creation : creations) {
            // Line the creations up behind the owner, one block further back each
            Vec3 offset = owner.getLookAngle().scale(-2.0 - count);
            creation.teleportTo(owner.getX() + offset.x, owner.getY(), owner.getZ() + offset.z);
            if (creation instanceof Mob mob) {
                // Clearing the target stops recalled mobs from chasing what they were aimed at.
                mob.setTarget(null);
            }
            count++;
        }
        return count;
    }

    public static int countTemporaryCreations(Player owner, double range) {
        return owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                entity -> isOwnedTemporaryCreation(entity, owner.getUUID())).size();
    }

    public static int dismissTemporaryCreations(Player owner, double range) {
        List<LivingEntity> creations = owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(range),
                entity -> isOwnedTemporaryCreation(entity, owner.getUUID()));
        // discard removes the entities outright, and the returned count is the number found in
        // range.
        creations.forEach(Entity::discard);
        return creations.size();
    }

}
