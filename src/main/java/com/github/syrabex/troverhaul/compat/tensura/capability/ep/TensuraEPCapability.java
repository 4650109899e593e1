/*
 * Exposes an entity's EP values and related flags through static accessors and a per-entity EPData
 * handle. Max EP goes through EnergyHelper, while current EP and spiritual health go through the
 * entity's IExistence storage, and each change marks that storage dirty. Chaos, Majin, neutral
 * targets and the EP-drop flags live in a compound under PERSIST_KEY in the entity's persistent
 * data. Owner UUIDs use the existence storage when there is one and fall back to that compound
 * otherwise. Writes to the compound go through root, then the edit, then touch, which puts the
 * compound back under the key.
 */
package com.github.syrabex.troverhaul.compat.tensura.capability.ep;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * EP accessors backed by Tensura's {@link IExistence} storage and {@link EnergyHelper},
 * with extra flags kept in the entity's persistent data.
 */
public final class TensuraEPCapability {

    /** Key used in {@code getPersistentData()} for external fallback data. */
    public static final String PERSIST_KEY = "troverhaul:tensura_shim_ep";

    private static final String MAX_EP = "MaxEP";
    private static final String CURRENT_EP = "CurrentEP";
    private static final String SPIRITUAL = "SpiritualHealth";
    private static final String CHAOS = "Chaos";
    private static final String MAJIN = "Majin";
    private static final String TEMP_OWNER = "TempOwner";
    private static final String PERM_OWNER = "PermOwner";
    private static final String NEUTRAL = "NeutralTargets";
    private static final String SKIP_EP_DROP = "SkipEpDrop";
    private static final String SKIPPING_EP_DROP = "SkippingEpDrop";

    private TensuraEPCapability() {
    }

    /**
     * Returns empty only for a null entity. Otherwise every call builds a new EPData that holds
     * just the entity reference, so handles share no state beyond the entity's own storage.
     */
    public static Optional<EPData> getFrom(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        return Optional.of(new EPData(entity));
    }

    /**
     * Even read-only callers such as isChaos go through here, so a first read also writes an empty
     * compound into persistent data.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag pd = entity.getPersistentData();
        // An absent or wrongly typed entry is replaced by a fresh empty
        // compound, so flags read as false afterwards.
        if (!pd.contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            pd.put(PERSIST_KEY, new CompoundTag());
        }
        return pd.getCompound(PERSIST_KEY);
    }

    /**
     * Puts the edited compound back under PERSIST_KEY after a change, so the edit reaches
     * persistent data whether or not root handed back a live reference.
     */
    private static void touch(LivingEntity entity, CompoundTag data) {
        entity.getPersistentData().put(PERSIST_KEY, data);
    }

    /**
     * A null entity yields null without calling TensuraStorages. Every caller treats null as
     * having no existence storage and falls back to 0, to persistent data or to doing nothing.
     */
    private static IExistence existence(LivingEntity entity) {
        return entity == null ? null : TensuraStorages.getExistenceFrom(entity);
    }

    // ---- max EP ----

    /** Max EP. */
    public static double getEP(LivingEntity entity) {
        // A null entity reads as 0 max EP instead of reaching EnergyHelper.
        return entity == null ? 0 : EnergyHelper.getMaxEP(entity);
    }

    // ---- current EP / spiritual health live on IExistence ----

    public static double getCurrentEP(LivingEntity entity) {
        var s = existence(entity);
        return s == null ? 0 : s.getEP();
    }

    public static double getSpiritualHealth(LivingEntity entity) {
        var s = existence(entity);
        return s == null ? 0 : s.getSpiritualHealth();
    }

    /**
     * Sets base max EP through EnergyHelper, then sync marks the existence storage dirty so the
     * change is picked up for saving. A null entity makes this a no-op.
     */
    public static void setLivingEP(LivingEntity entity, double value) {
        if (entity == null) {
            return;
        }
        EnergyHelper.setBaseMaxEP(entity, value);
        sync(entity);
    }

    /**
     * Does nothing when the entity is null or has no existence storage. The markDirty after the
     * set flags the storage for saving.
     */
    public static void setCurrentLivingEP(LivingEntity entity, double value) {
        var s = existence(entity);
        if (s != null) {
            s.setEP(value);
            s.markDirty();
        }
    }

    public static void setSpiritualHealth(LivingEntity entity, double value) {
        var s = existence(entity);
        if (s != null) {
            s.setSpiritualHealth(value);
            s.markDirty();
        }
    }

    /** Heal spiritual health by {@code amount}, clamped to the entity's spiritual-health cap (reflective). */
    public static void healSpiritualHealth(LivingEntity entity, double amount) {
        // Zero or negative amounts return early.
        if (entity == null || amount <= 0) return;
        double cur = getSpiritualHealth(entity);
        double cap = maxSpiritualCap(entity);
        // Example: current 40, amount 30 and cap 50 give min(50, 70) = 50. If the current value is
        // already above the cap, the result is the cap, so the stored value can go down.
        setSpiritualHealth(entity, Math.min(cap, cur + amount));
    }

    /**
     * Looks up the MAX_SPIRITUAL_HEALTH attribute holder by class and field name through
     * reflection, then calls getAttribute(Holder) on the entity and returns the attribute's value.
     * Any failure falls through to Double.MAX_VALUE, which leaves healing uncapped: a missing
     * class or field, a null holder, a missing method or a result that is not an
     * AttributeInstance.
     */
    private static double maxSpiritualCap(LivingEntity entity) {
        try {
            Object attrHolder = Class.forName("io.github.manasmods.tensura.registry.attribute.TensuraAttributes")
                    .getField("MAX_SPIRITUAL_HEALTH").get(null);
            if (attrHolder == null) return Double.MAX_VALUE;
            Method getInst = entity.getClass().getMethod("getAttribute", Holder.class);
            Object inst = getInst.invoke(entity, attrHolder);
            if (inst instanceof AttributeInstance ai) {
                return ai.getValue();
            }
        } catch (Throwable ignored) {
        }
        return Double.MAX_VALUE;
    }

    // ---- flags via persistent data ----

    public static boolean isChaos(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // A missing key reads as false through getBoolean.
        return root(entity).getBoolean(CHAOS);
    }

    public static boolean isMajin(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return root(entity).getBoolean(MAJIN);
    }

    public static void setSkippingEPDrop(LivingEntity entity, boolean value) {
        if (entity == null) {
            return;
        }
        // The flag is set on the compound from root and then put back with touch.
        CompoundTag t = root(entity);
        t.putBoolean(SKIPPING_EP_DROP, value);
        touch(entity, t);
    }

    // ---- sync ----

    /** Marks the entity's existence storage dirty. */
    public static void sync(LivingEntity entity) {
        var s = existence(entity);
        if (s != null) {
            s.markDirty();
        }
    }

    /**
     * Per-entity EP handle. EP values go through {@link IExistence} and {@link EnergyHelper};
     * owners fall back to persistent data when no existence storage is present, and neutral
     * targets and the EP-drop flag live in persistent data.
     */
    public static final class EPData {

        /**
         * Never null, because getFrom returns empty for a null entity, so the EPData methods call
         * root without a null check.
         */
        private final LivingEntity entity;

        private EPData(LivingEntity entity) {
            this.entity = entity;
        }

        private CompoundTag t() {
            return root(entity);
        }

        private void save(CompoundTag tag) {
            touch(entity, tag);
        }

        public double getEP() {
            return TensuraEPCapability.getEP(entity);
        }

        /**
         * Delegates to setLivingEP on the wrapped entity, which sets base max EP and marks the
         * storage dirty.
         */
        public void setEP(LivingEntity e, double value, boolean ignoreRatio) {
            setLivingEP(entity, value);
        }

        public double getCurrentEP() {
            return TensuraEPCapability.getCurrentEP(entity);
        }

        public void setCurrentEP(LivingEntity e, double value) {
            setCurrentLivingEP(entity, value);
        }

        public double getSpiritualHealth() {
            return TensuraEPCapability.getSpiritualHealth(entity);
        }

        public void setSpiritualHealth(double value) {
            TensuraEPCapability.setSpiritualHealth(entity, value);
        }

        /**
         * Prefers the existence storage's owner. Only when the entity has no storage does it read
         * TEMP_OWNER from the persistent compound, and it returns null when that UUID is absent.
         */
        public UUID getTemporaryOwner() {
            IExistence s = existence(entity);
            if (s != null) return s.getTemporaryOwner();
            CompoundTag t = t();
            return t.hasUUID(TEMP_OWNER) ? t.getUUID(TEMP_OWNER) : null;
        }

        public void setTemporaryOwner(UUID uuid) {
            IExistence s = existence(entity);
            // When existence storage is present, the UUID goes there and the method returns early.
            // The persistent-data fallback is written only when there is no storage, and there a
            // null UUID removes the key.
            if (s != null) { s.setTemporaryOwner(uuid); s.markDirty(); return; }
            CompoundTag t = t();
            if (uuid == null) { t.remove(TEMP_OWNER); } else { t.putUUID(TEMP_OWNER, uuid); }
            save(t);
        }

        /**
         * Same lookup order as getTemporaryOwner, using PERM_OWNER for the fallback.
         */
        public UUID getPermanentOwner() {
            IExistence s = existence(entity);
            if (s != null) return s.getPermanentOwner();
            CompoundTag t = t();
            return t.hasUUID(PERM_OWNER) ? t.getUUID(PERM_OWNER) : null;
        }

        public void setPermanentOwner(UUID uuid) {
            IExistence s = existence(entity);
            if (s != null) { s.setPermanentOwner(uuid); s.markDirty(); return; }
            CompoundTag t = t();
            if (uuid == null) { t.remove(PERM_OWNER); } else { t.putUUID(PERM_OWNER, uuid); }
            save(t);
        }

        /**
         * Neutral targets are kept as UUID strings in a string list, and a missing list reads as
         * empty, so the scan returns false. Matching compares the exact text of UUID.toString().
         */
        public boolean isTargetNeutral(UUID uuid) {
            if (uuid == null) {
                return false;
            }
            ListTag list = t().getList(NEUTRAL, Tag.TAG_STRING);
            String s = uuid.toString();
            for (int i = 0; i < list.size(); i++) {
                if (s.equals(list.getString(i))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebuilds the list without any entry equal to the UUID string, so duplicates are removed
         * as well. The list is rewritten and saved even when nothing matched.
         */
        public void removeNeutralTarget(UUID uuid) {
            if (uuid == null) {
                return;
            }
            CompoundTag t = t();
            ListTag list = t.getList(NEUTRAL, Tag.TAG_STRING);
            ListTag next = new ListTag();
            String s = uuid.toString();
            for (int i = 0; i < list.size(); i++) {
                if (!s.equals(list.getString(i))) {
                    next.add(StringTag.valueOf(list.getString(i)));
                }
            }
            t.put(NEUTRAL, next);
            save(t);
        }

        public void addNeutralTarget(UUID uuid) {
            // The isTargetNeutral check keeps the same UUID from being added twice.
            if (uuid == null || isTargetNeutral(uuid)) {
                return;
            }
            CompoundTag t = t();
            // When the key is missing, getList gives a fresh list not yet attached to the
            // compound, so the list is put back explicitly before saving.
            ListTag list = t.getList(NEUTRAL, Tag.TAG_STRING);
            list.add(StringTag.valueOf(uuid.toString()));
            t.put(NEUTRAL, list);
            save(t);
        }

        public void setSkipEPDrop(boolean value) {
            CompoundTag t = t();
            t.putBoolean(SKIP_EP_DROP, value);
            save(t);
        }

        /** Marks the entity's existence storage dirty. */
        public void sync() {
            TensuraEPCapability.sync(entity);
        }
    }
}
