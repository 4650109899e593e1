package com.github.syrabex.troverhaul.compat.tensura.capability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Tensura skill data persisted directly in the player's {@code getPersistentData()} under key
 * {@value #PERSIST_KEY}: analysis fields, water/lava points and a list of skill slots.
 */
public final class TensuraSkillCapability {

    /** NBT root under {@code getPersistentData()}. */
    public static final String PERSIST_KEY = "troverhaul:tensura_shim_skill";

    private static final String ANALYSIS_MODE = "AnalysisMode";
    private static final String ANALYSIS_LEVEL = "AnalysisLevel";
    private static final String ANALYSIS_DISTANCE = "AnalysisDistance";
    private static final String WATER_POINT = "WaterPoint";
    private static final String LAVA_POINT = "LavaPoint";
    private static final String SLOTS = "SkillSlots";

    private TensuraSkillCapability() {
    }

    /** Obtain the shim's skill tag wrapper for the given player; empty only when {@code player == null}. */
    public static Optional<SkillData> getFrom(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        // A new wrapper per call holds no state; every read and write goes straight to the
        // player's persistent data.
        return Optional.of(new SkillData(player));
    }

    /** Root compound under {@link #PERSIST_KEY}, created and injected when absent. */
    private static CompoundTag root(Player player) {
        CompoundTag pd = player.getPersistentData();
        // Tag-type check matters: a non-compound value stored under the key is replaced with a
        // fresh default root, discarding it.
        if (!pd.contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            pd.put(PERSIST_KEY, newCompound());
        }
        return pd.getCompound(PERSIST_KEY);
    }

    private static CompoundTag newCompound() {
        CompoundTag t = new CompoundTag();
        t.put(SLOTS, defaultSlotList());
        return t;
    }

    private static ListTag defaultSlotList() {
        ListTag list = new ListTag();
        // Eight empty slots, indexed 0..7
        for (int i = 0; i < 8; i++) {
            CompoundTag s = new CompoundTag();
            s.putInt("Index", i);
            s.putString("SkillId", "");
            list.add(s);
        }
        return list;
    }

    /** Persist updated root tag back under PERSIST_KEY. */
    private static void touch(Player player, CompoundTag data) {
        player.getPersistentData().put(PERSIST_KEY, data);
    }

    /* Analysis fields backed by the root compound. */
    public static int getAnalysisLevel(Player player) {
        if (player == null) return 0;
        return root(player).getInt(ANALYSIS_LEVEL);
    }

    public static int getAnalysisDistance(Player player) {
        if (player == null) return 0;
        return root(player).getInt(ANALYSIS_DISTANCE);
    }

    public static double getWaterPoint(Player player) {
        if (player == null) return 0;
        CompoundTag t = root(player);
        // Missing or non-double values read as 0 rather than throwing or reading another numeric
        // type.
        return t.contains(WATER_POINT, Tag.TAG_DOUBLE) ? t.getDouble(WATER_POINT) : 0;
    }

    public static double getLavaPoint(Player player) {
        if (player == null) return 0;
        CompoundTag t = root(player);
        return t.contains(LAVA_POINT, Tag.TAG_DOUBLE) ? t.getDouble(LAVA_POINT) : 0;
    }

    /**
     * Resolve which skill is slotted at the given index.
     * <p>For players, reads {@link SkillData#getSkillInSlot(int)}. For other entity types, uses
     * {@link SkillAPI#getSkillsFrom} and reflects on slot getters of the returned storage.</p>
     */
    public static ManasSkill getSkillInSlot(LivingEntity entity, int slot) {
        // The Optional is never empty here, so the fallback is only evaluated eagerly; orElse
        // still runs the reflective lookup on every call for players.
        if (entity instanceof Player player) {
            return getFrom(player)
                    .map(h -> h.getSkillInSlot(slot))
                    .orElse(reflectStorageSlot(player, slot));
        }
        return reflectStorageSlot(entity, slot);
    }

    /**
     * Reflects on the entity's skill storage, trying several possible slot getter names.
     */
    private static ManasSkill reflectStorageSlot(LivingEntity entity, int slot) {
        // Negative slots return null before touching the skill API.
        if (slot < 0) return null;
        try {
            Object storage = SkillAPI.getSkillsFrom(entity);
            if (storage == null) return null;
            // Getters are tried in this order; the first one that exists and returns a recognized
            // type wins, and a result of another type falls through to the next name.
            for (String name : new String[]{"getSkillInSlot", "getSlottedSkill", "getEquippedSkill", "getHotbarSkill"}) {
                try {
                    Object out = storage.getClass().getMethod(name, int.class).invoke(storage, slot);
                    // Getters may return an Optional of an instance, a bare instance, or the skill
                    // itself; an empty Optional falls through to the next name.
                    if (out instanceof Optional<?> opt && opt.isPresent() && opt.get() instanceof ManasSkillInstance inst) {
                        return inst.getSkill();
                    }
                    if (out instanceof ManasSkillInstance inst2) return inst2.getSkill();
                    if (out instanceof ManasSkill skill) return skill;
                } catch (NoSuchMethodException ignored) {
                    // try next getter candidate
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * No-op: the root NBT under {@link #PERSIST_KEY} is saved and loaded with normal player data.
     */
    public static void sync(Player player) {
    }

    /**
     * Per-player view of the {@link #PERSIST_KEY} root: analysis fields, slot list and save/sync hooks.
     */
    public static final class SkillData {
        private final Player player;

        private SkillData(Player player) {
            this.player = player;
        }

        /** The player's PERSIST_KEY root compound. */
        private CompoundTag t() {
            return root(player);
        }

        private void save(CompoundTag tag) {
            touch(player, tag);
        }

        private ListTag slots() {
            CompoundTag tag = t();
            // Recreates eight default slots if the list is missing or stored under a different tag
            // type.
            if (!tag.contains(SLOTS, Tag.TAG_LIST)) {
                tag.put(SLOTS, defaultSlotList());
            }
            return tag.getList(SLOTS, Tag.TAG_COMPOUND);
        }

        public int getAnalysisMode() {
            return t().getInt(ANALYSIS_MODE);
        }

        public void setAnalysisMode(int mode) {
            CompoundTag tag = t();
            tag.putInt(ANALYSIS_MODE, mode);
            save(tag);
        }

        public int getAnalysisLevel() {
            return TensuraSkillCapability.getAnalysisLevel(player);
        }

        public void setAnalysisLevel(int level) {
            CompoundTag tag = t();
            tag.putInt(ANALYSIS_LEVEL, level);
            save(tag);
        }

        public int getAnalysisDistance() {
            return TensuraSkillCapability.getAnalysisDistance(player);
        }

        public void setAnalysisDistance(int distance) {
            CompoundTag tag = t();
            tag.putInt(ANALYSIS_DISTANCE, distance);
            save(tag);
        }

        /**
         * Resolve a registered skill from the slot list (string id) via
         * {@link SkillAPI#getSkillRegistry()}; ids are written by {@link #setInstanceInSlot}.
         */
        public ManasSkill getSkillInSlot(int slot) {
            if (slot < 0) return null;
            var list = slots();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                // Slots are matched by their stored Index, not list position; the first record
                // with that index wins, so duplicates after it are ignored.
                if (c.getInt("Index") == slot) {
                    String id = c.getString("SkillId");
                    if (id.isEmpty()) return null;
                    ResourceLocation rl = ResourceLocation.tryParse(id);
                    // Malformed ids read as an empty slot instead of throwing.
                    if (rl == null) return null;
                    try {
                        return SkillAPI.getSkillRegistry().get(rl);
                    } catch (Throwable ignored) {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Write the skill's registry id into the slot record, adding the record when missing.
         * A null instance or unknown skill clears the slot.
         */
        public void setInstanceInSlot(ManasSkillInstance instance, int slot) {
            CompoundTag tag = t();
            var list = slots();
            // Stays null when the skill is not registered, which writes an empty id and so clears
            // the slot.
            ResourceLocation id = null;
            if (instance != null && instance.getSkill() != null) {
                try {
                    id = SkillAPI.getSkillRegistry().getKey(instance.getSkill())
                            .map(ResourceKey::location)
                            .orElse(null);
                } catch (Throwable ignored) {
                    id = null;
                }
            }
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                if (c.getInt("Index") == slot) {
                    c.putString("SkillId", id == null ? "" : id.toString());
                    found = true;
                    break;
                }
            }
            // Out-of-range indexes such as 12 or -1 are appended as new records, so the list may
            // grow past eight entries.
            if (!found) {
                CompoundTag c = new CompoundTag();
                c.putInt("Index", slot);
                c.putString("SkillId", id == null ? "" : id.toString());
                list.add(c);
            }
            // The list is already attached to the root; re-putting and saving keep the write
            // explicit and harmless.
            tag.put(SLOTS, list);
            save(tag);
        }

        /** Defensive copy of the persisted root. */
        public CompoundTag serializeNBT() {
            return t().copy();
        }

        public void deserializeNBT(CompoundTag nbt) {
            if (nbt == null) return;
            // Copied so later changes to the caller's tag do not alter stored data; this replaces
            // the whole root, slots included.
            save(nbt.copy());
        }

        public void sync() {
            TensuraSkillCapability.sync(player);
        }
    }
}
