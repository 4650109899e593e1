/*
 * Holds each player's imitation library: a fixed row of saved form slots, a most-recent-first list
 * of seen forms, a mirror-sync toggle and the transient active transformation and pending record.
 * One instance per Player object is cached in a weak map and loaded from the player's persistent
 * data on first lookup. Later changes reach persistent data only when syncPersistent writes them
 * back. invalidate drops the cached instance, so the next lookup reloads from what was last
 * synced. Selection indices run across saved slots first and then seen forms.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.jetbrains.annotations.Nullable;

public class ImitationLibraryCapability {
    /**
     * Both the constructor and deserializeNBT size the saved slot list to exactly this many
     * entries, and empty slots hold null.
     */
    public static final int SAVED_SLOT_COUNT = 24;
    /**
     * Upper bound on the seen-form list, enforced when a form is remembered and when the list is
     * loaded.
     */
    public static final int MAX_SEEN_FORMS = 12;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("troverhaul", "imitation_library");
    public static final EntityCapability<ImitationLibraryCapability, Void> CAPABILITY = EntityCapability.createVoid(ID, ImitationLibraryCapability.class);
    public static final String PERSISTENCE_KEY = "troverhaul:imitation_library";

    /**
     * Weak keys let an entry vanish once its Player object is garbage collected. The explicit
     * synchronized blocks make computeIfAbsent and remove atomic on this shared map.
     */
    private static final Map<Player, ImitationLibraryCapability> PLAYER_CAPS = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<ImitationSnapshots.FormSlot> slots = new ArrayList<>();
    private final List<ImitationSnapshots.FormSlot> seenForms = new ArrayList<>();
    /**
     * The fields from here down are runtime-only state. Of them, only mirrorSyncToggled is written
     * by serializeNBT.
     */
    private ActiveTransformation active;
    private boolean mirrorSyncToggled;
    private ImitationSnapshots.FormSlot pendingRecord;

    public ImitationLibraryCapability() {
        for (int i = 0; i < SAVED_SLOT_COUNT; i++) {
            slots.add(null);
        }
    }

    @Nullable
    public static ImitationLibraryCapability provide(Entity entity, @Nullable Void ignored) {
        // Non-player entities get no library. The first lookup for a given Player object creates
        // and loads it, and later lookups return that same cached instance.
        if (entity instanceof Player player) {
            synchronized (PLAYER_CAPS) {
                return PLAYER_CAPS.computeIfAbsent(player, ImitationLibraryCapability::createLoaded);
            }
        }
        return null;
    }

    private static ImitationLibraryCapability createLoaded(Player player) {
        ImitationLibraryCapability cap = new ImitationLibraryCapability();
        // Persistent data is read only here, once per cached instance.
        CompoundTag root = player.getPersistentData();
        // A key holding any tag type other than a compound is ignored.
        if (root.contains(PERSISTENCE_KEY, Tag.TAG_COMPOUND)) {
            cap.deserializeNBT(root.getCompound(PERSISTENCE_KEY));
        }
        return cap;
    }

    public static void syncPersistent(Player player) {
        // Does nothing when the lookup yields no library; otherwise it overwrites the stored
        // compound with a full snapshot of the current state.
        ImitationLibraryCapability cap = player.getCapability(CAPABILITY);
        if (cap == null) return;
        player.getPersistentData().put(PERSISTENCE_KEY, cap.serializeNBT());
    }

    public static void invalidate(Player player) {
        // The next provide call for this player builds a fresh instance from persistent data,
        // which discards any changes not yet synced.
        synchronized (PLAYER_CAPS) {
            PLAYER_CAPS.remove(player);
        }
    }

    public List<ImitationSnapshots.FormSlot> getSlots() {
        return slots;
    }

    public void setSlot(int index, ImitationSnapshots.FormSlot slot) {
        // Out-of-range indices are ignored silently, so the list never grows or shrinks here.
        if (index >= 0 && index < slots.size()) {
            slots.set(index, slot);
        }
    }

    public Optional<ImitationSnapshots.FormSlot> getSlot(int index) {
        if (index >= 0 && index < slots.size()) {
            return Optional.ofNullable(slots.get(index));
        }
        return Optional.empty();
    }

    public List<ImitationSnapshots.FormSlot> getSeenForms() {
        return seenForms;
    }

    public Optional<ImitationSnapshots.FormSlot> getTransformSelection(int index) {
        // With 24 saved slots, index 5 reads slot 5 and index 25 reads seen form 1. An empty saved
        // slot gives an empty Optional.
        if (index < 0) {
            return Optional.empty();
        }
        if (index < slots.size()) {
            return getSlot(index);
        }
        // Indices past the saved slots address the seen forms.
        int seenIndex = index - slots.size();
        if (seenIndex >= 0 && seenIndex < seenForms.size()) {
            return Optional.ofNullable(seenForms.get(seenIndex));
        }
        return Optional.empty();
    }

    /**
     * Raises the precision of the selected form and stores the replacement in place. It returns an
     * empty Optional when the index is invalid, the gain is not positive, or refineSlot made no
     * change.
     */
    public Optional<ImitationSnapshots.FormSlot> refineTransformSelection(int index, double precisionGain) {
        if (index < 0 || precisionGain <= 0.0D) {
            return Optional.empty();
        }

        if (index < slots.size()) {
            ImitationSnapshots.FormSlot slot = slots.get(index);
            ImitationSnapshots.FormSlot refined = refineSlot(slot, precisionGain);
            // refineSlot returns the same instance when nothing changed, so an identity check is
            // enough to detect a no-op.
            if (refined == slot) {
                return Optional.empty();
            }
            slots.set(index, refined);
            return Optional.of(refined);
        }

        int seenIndex = index - slots.size();
        if (seenIndex >= 0 && seenIndex < seenForms.size()) {
            ImitationSnapshots.FormSlot slot = seenForms.get(seenIndex);
            ImitationSnapshots.FormSlot refined = refineSlot(slot, precisionGain);
            if (refined == slot) {
                return Optional.empty();
            }
            seenForms.set(seenIndex, refined);
            return Optional.of(refined);
        }
        return Optional.empty();
    }

    private static ImitationSnapshots.FormSlot refineSlot(ImitationSnapshots.FormSlot slot, double precisionGain) {
        // Empty slots, slots without a snapshot and slots already at full precision are returned
        // unchanged.
        if (slot == null || slot.snapshot() == null || slot.precision() >= 1.0D) {
            return slot;
        }
        // Precision is capped at 1.0, so 0.9 with a gain of 0.25 becomes 1.0 rather than 1.15. A
        // new FormSlot carries the raised value, and the name, snapshot and recorded time stay the
        // same.
        double precision = Math.min(1.0D, slot.precision() + precisionGain);
        if (precision <= slot.precision()) {
            return slot;
        }
        return new ImitationSnapshots.FormSlot(slot.name(), slot.snapshot(), slot.recordedGameTime(), precision);
    }

    public void rememberSeenForm(ImitationSnapshots.FormSlot slot) {
        // Any earlier entry for the same form is removed first, so a form appears at most once and
        // moves to the front when seen again.
        if (slot == null || slot.snapshot() == null) return;
        for (int i = 0; i < seenForms.size(); i++) {
            ImitationSnapshots.FormSlot existing = seenForms.get(i);
            if (sameSeenForm(existing, slot)) {
                seenForms.remove(i);
                break;
            }
        }
        seenForms.add(0, slot);
        // Entries are dropped from the tail, the oldest end. With 12 forms already stored, adding
        // a new one pushes the former twelfth entry out.
        while (seenForms.size() > MAX_SEEN_FORMS) {
            seenForms.remove(seenForms.size() - 1);
        }
    }

    private static boolean sameSeenForm(ImitationSnapshots.FormSlot a, ImitationSnapshots.FormSlot b) {
        // Two forms count as the same target by UUID when both snapshots carry one. Otherwise they
        // match by entity type plus slot name.
        if (a == null || b == null || a.snapshot() == null || b.snapshot() == null) {
            return false;
        }
        if (a.snapshot().targetUuid() != null && b.snapshot().targetUuid() != null) {
            return a.snapshot().targetUuid().equals(b.snapshot().targetUuid());
        }
        return Objects.equals(a.snapshot().entityType(), b.snapshot().entityType()) && Objects.equals(a.name(), b.name());
    }

    public ActiveTransformation getActive() {
        return active;
    }

    public void clearActive() {
        active = null;
    }

    public void setPendingRecord(ImitationSnapshots.FormSlot slot) {
        pendingRecord = slot;
    }

    public ImitationSnapshots.FormSlot getPendingRecord() {
        return pendingRecord;
    }

    public void clearPending() {
        pendingRecord = null;
    }

    /**
     * Replaces any current transformation outright, and the previous state is not returned.
     */
    public ActiveTransformation beginActive(ImitationSnapshots.FormSlot slot, ImitationSnapshots.BaselineSnapshot baseline,
                                            boolean mirrorGatePassed, boolean mirrorSyncEnabled) {
        ActiveTransformation state = new ActiveTransformation(slot, baseline, mirrorGatePassed, mirrorSyncEnabled);
        active = state;
        return state;
    }

    public boolean isMirrorSyncToggled() {
        return mirrorSyncToggled;
    }

    public void setMirrorSyncToggled(boolean mirrorSyncToggled) {
        this.mirrorSyncToggled = mirrorSyncToggled;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ImitationSnapshots.FormSlot slot : slots) {
            CompoundTag entry = new CompoundTag();
            // Each empty slot is written as an empty compound so that every list position still
            // lines up with its slot index.
            if (slot != null) {
                entry.putBoolean("Present", true);
                entry.put("Data", slot.save());
            }
            list.add(entry);
        }
        tag.put("Slots", list);
        ListTag seenList = new ListTag();
        for (ImitationSnapshots.FormSlot slot : seenForms) {
            // Null seen forms are skipped, so stored seen positions can differ from the in-memory
            // ones.
            if (slot != null) {
                seenList.add(slot.save());
            }
        }
        tag.put("SeenForms", seenList);
        tag.putBoolean("MirrorSyncToggle", mirrorSyncToggled);
        return tag;
    }

    public void deserializeNBT(CompoundTag nbt) {
        slots.clear();
        ListTag list = nbt.getList("Slots", Tag.TAG_COMPOUND);
        // The loaded list is always exactly SAVED_SLOT_COUNT long. Missing entries become null,
        // and entries past the limit are ignored.
        for (int i = 0; i < SAVED_SLOT_COUNT; i++) {
            if (i < list.size()) {
                CompoundTag entry = list.getCompound(i);
                if (entry.getBoolean("Present")) {
                    slots.add(ImitationSnapshots.FormSlot.load(entry.getCompound("Data")));
                } else {
                    slots.add(null);
                }
            } else {
                slots.add(null);
            }
        }
        seenForms.clear();
        ListTag seenList = nbt.getList("SeenForms", Tag.TAG_COMPOUND);
        // Loading stops at MAX_SEEN_FORMS entries, which keeps only the front, most recent, ones.
        for (int i = 0; i < seenList.size() && seenForms.size() < MAX_SEEN_FORMS; i++) {
            seenForms.add(ImitationSnapshots.FormSlot.load(seenList.getCompound(i)));
        }
        mirrorSyncToggled = nbt.getBoolean("MirrorSyncToggle");
        // Transient transformation state is never restored from storage, so any active
        // transformation is lost on reload.
        active = null;
        pendingRecord = null;
    }

    @Nullable
    public static ImitationLibraryCapability get(Player player) {
        return player.getCapability(CAPABILITY);
    }

    /**
     * Mutable per-transformation state. The final fields fix the chosen form, the baseline and the
     * mirror flags, and the public fields are updated while the transformation runs.
     */
    public static class ActiveTransformation {
        public final ImitationSnapshots.FormSlot formSlot;
        public final ImitationSnapshots.BaselineSnapshot baseline;
        public final boolean mirrorGatePassed;
        public final boolean mirrorSyncEnabled;
        public double powerScale = 1.0;
        public double precision = 1.0;
        /**
         * Placed blocks are grouped first by level key, then by a long key mapped to a block
         * state.
         */
        public final Map<ResourceKey<Level>, Map<Long, BlockState>> tempPlacedBlocks = new HashMap<>();
        public boolean wasInvisible;
        public boolean wasInvulnerable;
        public boolean wasSilent;
        public boolean wasNoPhysics;
        public boolean wasNoGravity;
        public boolean hadInvisibilityEffect;
        public ResourceLocation disguiseType;
        public CompoundTag disguiseNbt;
        public boolean playerDisguise;
        public boolean transformingSequence;
        public int transformingTicks;
        public boolean appliedSnapshot;
        public double anchorX;
        public double anchorY;
        public double anchorZ;
        public int upkeepTicker;
        public int mirrorSyncTicker;
        public final List<ResourceLocation> temporarySkills = new ArrayList<>();
        public boolean usingTempInventory;
        public boolean skillStorageOverridden;
        public CompoundTag profileBackup;
        public String overriddenTeamName;
        public CompoundTag overriddenTeamData;

        public ActiveTransformation(ImitationSnapshots.FormSlot formSlot, ImitationSnapshots.BaselineSnapshot baseline,
                                    boolean mirrorGatePassed, boolean mirrorSyncEnabled) {
            this.formSlot = formSlot;
            this.baseline = baseline;
            this.mirrorGatePassed = mirrorGatePassed;
            this.mirrorSyncEnabled = mirrorSyncEnabled;
            // Every new transformation starts in its transforming sequence with a 60-tick counter.
            this.transformingSequence = true;
            this.transformingTicks = 60;
        }
    }
}
