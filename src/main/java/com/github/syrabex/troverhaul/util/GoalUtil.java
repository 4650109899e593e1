/*
 * Stops a mob's goals and keeps them in memory so they can be put back later. dumpGoals stops
 * every goal in both selectors, copies the wrapped goals into a static map keyed by mob UUID and
 * returns a tag flagged "Saved". clearGoals empties both selectors and halts navigation and
 * targeting. restoreGoals needs that flag, takes the backup out of the map and re-adds only goals
 * not already present, so each backup is restored at most once. Backups that are never restored
 * stay in the map until removeBackup or clearAllBackups runs.
 */
package com.github.syrabex.troverhaul.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

public class GoalUtil {

    private static final ConcurrentHashMap<java.util.UUID, SavedGoals> GOAL_BACKUPS = new ConcurrentHashMap<>();

    private record SavedGoals(Set<WrappedGoal> goals, Set<WrappedGoal> targetGoals) {}

    public static CompoundTag dumpGoals(Mob mob) {
        CompoundTag tag = new CompoundTag();

        Set<WrappedGoal> goalsCopy = new LinkedHashSet<>();
        for (WrappedGoal wg : mob.goalSelector.getAvailableGoals()) {
            // Exceptions from stop are ignored so that one failing goal does not keep the rest
            // from being saved.
            try { wg.getGoal().stop(); } catch (Exception e) { }
            goalsCopy.add(wg);
        }

        Set<WrappedGoal> targetCopy = new LinkedHashSet<>();
        for (WrappedGoal wg : mob.targetSelector.getAvailableGoals()) {
            try { wg.getGoal().stop(); } catch (Exception e) { }
            targetCopy.add(wg);
        }

        // A second dump for the same UUID replaces the earlier backup.
        GOAL_BACKUPS.put(mob.getUUID(), new SavedGoals(goalsCopy, targetCopy));
        tag.putBoolean("Saved", true);

        return tag;
    }

    public static void clearGoals(Mob mob) {
        // Clearing does not call stop on the goals, so dumpGoals has to run first if running goals
        // should be stopped.
        mob.goalSelector.getAvailableGoals().clear();
        mob.targetSelector.getAvailableGoals().clear();
        mob.getNavigation().stop();
        mob.setTarget(null);
    }

    public static void restoreGoals(Mob mob, CompoundTag tag) {
        if (!tag.getBoolean("Saved")) return;

        SavedGoals backup = GOAL_BACKUPS.remove(mob.getUUID());
        if (backup == null) return;

        Set<WrappedGoal> currentGoals = mob.goalSelector.getAvailableGoals();
        Set<WrappedGoal> currentTargetGoals = mob.targetSelector.getAvailableGoals();

        for (WrappedGoal wg : backup.goals()) {
            if (!currentGoals.contains(wg)) {
                currentGoals.add(wg);
            }
        }
        for (WrappedGoal wg : backup.targetGoals()) {
            if (!currentTargetGoals.contains(wg)) {
                currentTargetGoals.add(wg);
            }
        }
    }

    public static void clearAllBackups() {
        GOAL_BACKUPS.clear();
    }

    public static void removeBackup(java.util.UUID mobId) {
        GOAL_BACKUPS.remove(mobId);
    }
}
