// Stand-in for ManasCore's TickingSkill: the skills an entity is holding down, with their mode, key and held ticks.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class TickingSkill {
    private static final Map<LivingEntity, List<TickingSkill>> HELD = Collections.synchronizedMap(new WeakHashMap<>());

    private final ManasSkill skill;
    private final int mode;
    private final int keyNumber;
    private int heldTicks;

    private TickingSkill(ManasSkill skill, int mode, int keyNumber) {
        this.skill = skill;
        this.mode = mode;
        this.keyNumber = keyNumber;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public int getMode() {
        return mode;
    }

    public int getKeyNumber() {
        return keyNumber;
    }

    public int getHeldTicks() {
        return heldTicks;
    }

    /** Counts one more held tick and gives the count before it (0 on the first tick). */
    int nextHeldTick() {
        return heldTicks++;
    }

    /** Starts holding the skill in the mode; a skill is held once per mode. */
    public static void addTickingSkill(LivingEntity entity, ManasSkill skill, int mode, int keyNumber) {
        List<TickingSkill> list = HELD.computeIfAbsent(entity, e -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(t -> t.skill == skill && t.mode == mode);
            list.add(new TickingSkill(skill, mode, keyNumber));
        }
    }

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill, int mode) {
        List<TickingSkill> list = HELD.get(entity);
        if (list == null) return false;
        synchronized (list) {
            return list.stream().anyMatch(t -> t.skill == skill && t.mode == mode);
        }
    }

    /** Stops holding the skill in the mode and gives what was held, or null. */
    public static TickingSkill removeTickingSkill(LivingEntity entity, ManasSkill skill, int mode) {
        List<TickingSkill> list = HELD.get(entity);
        if (list == null) return null;
        synchronized (list) {
            for (TickingSkill t : list) {
                if (t.skill == skill && t.mode == mode) {
                    list.remove(t);
                    return t;
                }
            }
        }
        return null;
    }

    /** Stops holding every mode of the skill. */
    public static void removeAll(LivingEntity entity, ManasSkill skill) {
        List<TickingSkill> list = HELD.get(entity);
        if (list == null) return;
        synchronized (list) {
            list.removeIf(t -> t.skill == skill);
        }
    }

    /** A snapshot of what the entity holds. */
    public static List<TickingSkill> getTickingSkills(LivingEntity entity) {
        List<TickingSkill> list = HELD.get(entity);
        if (list == null) return List.of();
        synchronized (list) {
            return List.copyOf(list);
        }
    }
}
