/*
 * Keeps per-player state for the looter skill: ten slots of DarknessSnapshot data, each paired by
 * index with a summoned-entity UUID and a lock flag. It also holds a selected slot, four toggles,
 * a pending capture and a backup, which is either an entity UUID or a stored position. Instances
 * are cached per Player in a weakly keyed map. provide builds an instance from the player's
 * persistent data on first request. syncPersistent writes the serialized state back under
 * PERSISTENCE_KEY, and invalidate drops the cached instance so the next provide call reloads it.
 * Slot data can only be saved or loaded once registries has been set from the player.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.looter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.jetbrains.annotations.Nullable;

/**
 * The three per-slot lists hold exactly SLOT_COUNT entries after construction and after each
 * completed deserializeNBT, so index i names the same slot in all of them.
 */
public class LooterCapability {
    /**
     * Mastered players may use all of these slots; others use only the first five, as getMaxSlots
     * shows.
     */
    public static final int SLOT_COUNT = 10;
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("troverhaul", "looter");
    public static final EntityCapability<LooterCapability, Void> CAPABILITY = EntityCapability
            .createVoid(ID, LooterCapability.class);
    public static final String PERSISTENCE_KEY = "troverhaul:looter";
    /**
     * Keys are weak, so an entry can vanish once its Player is no longer strongly referenced
     * elsewhere. The explicit synchronized blocks keep computeIfAbsent and remove from
     * interleaving.
     */
    private static final Map<Player, LooterCapability> PLAYER_CAPS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final List<DarknessSnapshot.Data> slots = new ArrayList<>();
    private int selectedSlot;
    private final List<UUID> summonedEntityIds = new ArrayList<>();
    private final List<Boolean> lockedSlots = new ArrayList<>();
    private UUID controlledDarknessId;
    private UUID backupEntityId;
    /**
     * A position backup counts only with this flag set and a non-blank level; the setters keep it
     * exclusive with backupEntityId.
     */
    private boolean backupLocationPresent;
    private String backupLevel;
    private double backupX;
    private double backupY;
    private double backupZ;
    private float backupYaw;
    private float backupPitch;
    private boolean swapEnabled = true;
    private boolean autoCollect = true;
    private boolean manualApproval;
    private boolean namedOnlyFilter;
    private DarknessSnapshot.Data pendingCapture;
    /**
     * Taken from the player's registryAccess in createLoaded and syncPersistent. Without it,
     * serializeNBT writes empty Data tags and skips the pending capture, and deserializeNBT does
     * nothing.
     */
    private HolderLookup.Provider registries;

    /**
     * Pre-filling each list lets the index-based setters use List.set without growing the lists.
     */
    public LooterCapability() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots.add(null);
            summonedEntityIds.add(null);
            lockedSlots.add(false);
        }
    }

    @Nullable
    public static LooterCapability provide(Entity entity, @Nullable Void context) {
        if (entity instanceof Player player) {
            synchronized (PLAYER_CAPS) {
                return PLAYER_CAPS.computeIfAbsent(player, LooterCapability::createLoaded);
            }
        }
        return null;
    }

    /**
     * registries must be assigned before deserializeNBT, which returns early without it. With no
     * stored compound, the instance keeps its constructor defaults.
     */
    private static LooterCapability createLoaded(Player player) {
        LooterCapability cap = new LooterCapability();
        cap.registries = player.registryAccess();
        CompoundTag root = player.getPersistentData();
        if (root.contains(PERSISTENCE_KEY, Tag.TAG_COMPOUND)) {
            cap.deserializeNBT(root.getCompound(PERSISTENCE_KEY));
        }

        return cap;
    }

    /**
     * Does nothing if the capability lookup yields no instance. registries is refreshed first so
     * that filled slots are saved with their data rather than as empty tags.
     */
    public static void syncPersistent(Player player) {
        LooterCapability cap = player.getCapability(CAPABILITY);
        if (cap == null) {
            return;
        }
        cap.registries = player.registryAccess();
        player.getPersistentData().put(PERSISTENCE_KEY, cap.serializeNBT());
    }

    /**
     * The next provide call rebuilds the instance from persistent data, so changes not written by
     * syncPersistent beforehand are not carried over.
     */
    public static void invalidate(Player player) {
        synchronized (PLAYER_CAPS) {
            PLAYER_CAPS.remove(player);
        }
    }

    public int getMaxSlots(boolean mastered) {
        return mastered ? SLOT_COUNT : 5;
    }

    /**
     * This is the live list, so callers edit state directly. Its size must stay SLOT_COUNT for the
     * index logic elsewhere.
     */
    public List<DarknessSnapshot.Data> getSlots() {
        return slots;
    }

    /**
     * An out-of-range index and an empty slot both give an empty Optional.
     */
    public Optional<DarknessSnapshot.Data> getSlot(int index) {
        if (index < 0 || index >= slots.size()) {
            return Optional.empty();
        }
        return Optional.ofNullable(slots.get(index));
    }

    /**
     * Out-of-range indexes are ignored. Passing null empties the slot but leaves its summoned id,
     * unlike clearSlot.
     */
    public void setSlot(int index, DarknessSnapshot.Data data) {
        if (index < 0 || index >= slots.size()) {
            return;
        }

        slots.set(index, data);
    }

    public void clearSlot(int index) {
        setSlot(index, null);
        if (index < summonedEntityIds.size()) {
            summonedEntityIds.set(index, null);
        }
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Clamps to the full slot range regardless of mastery, e.g. -3 becomes 0 and 12 becomes 9.
     */
    public void setSelectedSlot(int slot) {
        selectedSlot = Math.max(0, Math.min(slot, slots.size() - 1));
    }

    /**
     * Wraps at the mastery limit: unmastered, 4 goes to 0. If selectedSlot is 7 from a mastered
     * state, (7+1)%5 gives 3.
     */
    public void cycleSelectedSlot(boolean mastered) {
        int max = getMaxSlots(mastered);
        selectedSlot = (selectedSlot + 1) % max;
    }

    /**
     * Returns null both for an out-of-range index and for a slot with nothing summoned.
     */
    public UUID getSummonedEntityId(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= summonedEntityIds.size()) {
            return null;
        }
        return summonedEntityIds.get(slotIndex);
    }

    public void setSummonedEntityId(int slotIndex, UUID entityId) {
        if (slotIndex < 0 || slotIndex >= summonedEntityIds.size()) {
            return;
        }
        summonedEntityIds.set(slotIndex, entityId);
    }

    public void clearSummonedEntityId(int slotIndex) {
        setSummonedEntityId(slotIndex, null);
    }

    /**
     * Only the summoned ids are cleared; slot contents and locks stay.
     */
    public void clearAllSummonedEntityIds() {
        for (int i = 0; i < summonedEntityIds.size(); i++) {
            summonedEntityIds.set(i, null);
        }
    }

    /**
     * Out-of-range indexes report unlocked.
     */
    public boolean isSlotLocked(int index) {
        if (index < 0 || index >= lockedSlots.size()) {
            return false;
        }
        return lockedSlots.get(index);
    }

    public void setSlotLocked(int index, boolean locked) {
        if (index < 0 || index >= lockedSlots.size()) {
            return;
        }
        lockedSlots.set(index, locked);
    }

    /**
     * For an out-of-range index this reads false and then tries to set true, which setSlotLocked
     * ignores, so nothing changes.
     */
    public void toggleSlotLocked(int index) {
        setSlotLocked(index, !isSlotLocked(index));
    }

    public UUID getControlledDarknessId() {
        return controlledDarknessId;
    }

    public void setControlledDarknessId(UUID id) {
        controlledDarknessId = id;
    }

    public boolean isSwapEnabled() {
        return swapEnabled;
    }

    public void setSwapEnabled(boolean swapEnabled) {
        this.swapEnabled = swapEnabled;
    }

    public boolean isAutoCollect() {
        return autoCollect;
    }

    public void setAutoCollect(boolean autoCollect) {
        this.autoCollect = autoCollect;
    }

    public boolean isManualApproval() {
        return manualApproval;
    }

    public void setManualApproval(boolean manualApproval) {
        this.manualApproval = manualApproval;
    }

    public boolean isNamedOnlyFilter() {
        return namedOnlyFilter;
    }

    public void setNamedOnlyFilter(boolean namedOnlyFilter) {
        this.namedOnlyFilter = namedOnlyFilter;
    }

    public DarknessSnapshot.Data getPendingCapture() {
        return pendingCapture;
    }

    public void setPendingCapture(DarknessSnapshot.Data pendingCapture) {
        this.pendingCapture = pendingCapture;
    }

    /**
     * Returns the capture and clears it in one step, so each capture is handed out once; returns
     * null if none is pending.
     */
    public DarknessSnapshot.Data consumePendingCapture() {
        DarknessSnapshot.Data data = pendingCapture;
        pendingCapture = null;
        return data;
    }

    public UUID getBackupEntityId() {
        return backupEntityId;
    }

    /**
     * A non-null id wipes any stored position. Passing null leaves an existing position in place.
     */
    public void setBackupEntityId(UUID backupEntityId) {
        this.backupEntityId = backupEntityId;
        if (backupEntityId != null) {
            clearBackupLocation();
        }
    }

    public boolean hasBackupLocation() {
        return backupLocationPresent && backupLevel != null && !backupLevel.isBlank();
    }

    public String getBackupLevel() {
        return backupLevel;
    }

    public double getBackupX() {
        return backupX;
    }

    public double getBackupY() {
        return backupY;
    }

    public double getBackupZ() {
        return backupZ;
    }

    public float getBackupYaw() {
        return backupYaw;
    }

    public float getBackupPitch() {
        return backupPitch;
    }

    /**
     * Setting a position clears the entity id, so at most one kind of backup is held through these
     * setters.
     */
    public void setBackupLocation(String level, double x, double y, double z, float yaw, float pitch) {
        backupEntityId = null;
        backupLocationPresent = true;
        backupLevel = level;
        backupX = x;
        backupY = y;
        backupZ = z;
        backupYaw = yaw;
        backupPitch = pitch;
    }

    public void clearBackupLocation() {
        backupLocationPresent = false;
        backupLevel = null;
        backupX = 0.0D;
        backupY = 0.0D;
        backupZ = 0.0D;
        backupYaw = 0.0F;
        backupPitch = 0.0F;
    }

    public boolean hasBackup() {
        return backupEntityId != null || hasBackupLocation();
    }

    public void clearBackup() {
        backupEntityId = null;
        clearBackupLocation();
    }

    /**
     * Returns the first matching index or -1. entityId must not be null, since calling equals on
     * it would throw.
     */
    public int indexOfSummonedEntity(UUID entityId) {
        for (int i = 0; i < summonedEntityIds.size(); i++) {
            if (entityId.equals(summonedEntityIds.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compacts filled slots to the front, ordered case-insensitively by display name, with a null
     * name sorting as an empty string. Each lock flag moves with its slot. List.sort is stable, so
     * equal names keep their old order. Example: [null, "b", null, "A"] becomes ["A", "b", null,
     * ...]. Every summoned id is cleared because old indexes no longer match.
     */
    public void sortSlotsByName() {
        List<DarknessSnapshot.Data> filled = new ArrayList<>();
        List<Boolean> locked = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            DarknessSnapshot.Data data = slots.get(i);
            if (data != null) {
                filled.add(data);
                locked.add(isSlotLocked(i));
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < filled.size(); i++) {
            order.add(i);
        }
        order.sort((firstIndex, secondIndex) -> String.CASE_INSENSITIVE_ORDER.compare(
                filled.get(firstIndex).getDisplayName() == null ? "" : filled.get(firstIndex).getDisplayName(),
                filled.get(secondIndex).getDisplayName() == null ? "" : filled.get(secondIndex).getDisplayName()
        ));

        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i < order.size()) {
                int oldIndex = order.get(i);
                slots.set(i, filled.get(oldIndex));
                lockedSlots.set(i, locked.get(oldIndex));
            } else {
                slots.set(i, null);
                lockedSlots.set(i, false);
            }
            summonedEntityIds.set(i, null);
        }
        // The selected index is kept as a position rather than following its entry, so it may now
        // point at a different slot; only an out-of-range value is reset.
        if (selectedSlot >= SLOT_COUNT) {
            selectedSlot = 0;
        }
    }

    /**
     * Each per-slot list is written as one compound per index, with an empty compound for an empty
     * slot, so positions survive the round trip.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (DarknessSnapshot.Data data : slots) {
            CompoundTag entry = new CompoundTag();
            if (data != null) {
                entry.putBoolean("Present", true);
                entry.put("Data", registries == null ? new CompoundTag() : data.save(registries));
            }
            list.add(entry);
        }
        tag.put("Slots", list);
        tag.putInt("SelectedSlot", selectedSlot);
        ListTag summonedList = new ListTag();
        for (UUID id : summonedEntityIds) {
            CompoundTag e = new CompoundTag();
            if (id != null) {
                e.putUUID("Id", id);
            }
            summonedList.add(e);
        }
        tag.put("Summoned", summonedList);
        if (controlledDarknessId != null) {
            tag.putUUID("Controlled", controlledDarknessId);
        }
        ListTag lockedList = new ListTag();
        for (boolean locked : lockedSlots) {
            CompoundTag e = new CompoundTag();
            e.putBoolean("Locked", locked);
            lockedList.add(e);
        }
        tag.put("Locked", lockedList);
        tag.putBoolean("SwapEnabled", swapEnabled);
        tag.putBoolean("AutoCollect", autoCollect);
        tag.putBoolean("ManualApproval", manualApproval);
        tag.putBoolean("NamedOnlyFilter", namedOnlyFilter);
        if (pendingCapture != null && registries != null) {
            tag.put("PendingCapture", pendingCapture.save(registries));
        }
        if (backupEntityId != null) {
            tag.putUUID("BackupEntity", backupEntityId);
        }
        if (hasBackupLocation()) {
            CompoundTag backup = new CompoundTag();
            backup.putString("Level", backupLevel);
            backup.putDouble("X", backupX);
            backup.putDouble("Y", backupY);
            backup.putDouble("Z", backupZ);
            backup.putFloat("Yaw", backupYaw);
            backup.putFloat("Pitch", backupPitch);
            tag.put("BackupLocation", backup);
        }
        return tag;
    }

    /**
     * Does nothing until registries is set. Lists are rebuilt to exactly SLOT_COUNT entries:
     * stored entries beyond that are ignored and missing ones become empty or unlocked.
     */
    public void deserializeNBT(CompoundTag nbt) {
        if (registries == null) {
            return;
        }
        slots.clear();
        ListTag list = nbt.getList("Slots", Tag.TAG_COMPOUND);
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i < list.size()) {
                CompoundTag entry = list.getCompound(i);
                // A slot loads only when it is marked Present and has a Data compound; otherwise
                // it stays empty.
                if (entry.getBoolean("Present") && entry.contains("Data", Tag.TAG_COMPOUND)) {
                    slots.add(registries == null ? null : DarknessSnapshot.Data.load(
                            entry.getCompound("Data"),
                            registries
                    ));
                } else {
                    slots.add(null);
                }
            } else {
                slots.add(null);
            }
        }
        // A missing or out-of-range stored value falls back to slot 0.
        selectedSlot = nbt.getInt("SelectedSlot");
        if (selectedSlot < 0 || selectedSlot >= SLOT_COUNT) {
            selectedSlot = 0;
        }
        summonedEntityIds.clear();
        // If the list is absent, the padding loop below fills every index with null.
        if (nbt.contains("Summoned", Tag.TAG_LIST)) {
            ListTag summonedList = nbt.getList("Summoned", Tag.TAG_COMPOUND);
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (i < summonedList.size()) {
                    CompoundTag e = summonedList.getCompound(i);
                    summonedEntityIds.add(e.hasUUID("Id") ? e.getUUID("Id") : null);
                } else {
                    summonedEntityIds.add(null);
                }
            }
        }
        for (int i = summonedEntityIds.size(); i < SLOT_COUNT; i++) {
            summonedEntityIds.add(null);
        }
        lockedSlots.clear();
        if (nbt.contains("Locked", Tag.TAG_LIST)) {
            ListTag lockedList = nbt.getList("Locked", Tag.TAG_COMPOUND);
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (i < lockedList.size()) {
                    lockedSlots.add(lockedList.getCompound(i).getBoolean("Locked"));
                } else {
                    lockedSlots.add(false);
                }
            }
        }
        for (int i = lockedSlots.size(); i < SLOT_COUNT; i++) {
            lockedSlots.add(false);
        }
        controlledDarknessId = nbt.hasUUID("Controlled") ? nbt.getUUID("Controlled") : null;
        backupEntityId = nbt.hasUUID("BackupEntity") ? nbt.getUUID("BackupEntity") : null;
        // Booleans are stored as byte tags. When the key is absent, this and the next flag default
        // to true to match the field defaults; otherwise the stored value is used.
        swapEnabled = !nbt.contains("SwapEnabled", Tag.TAG_BYTE) || nbt.getBoolean("SwapEnabled");
        autoCollect = !nbt.contains("AutoCollect", Tag.TAG_BYTE) || nbt.getBoolean("AutoCollect");
        // Absent keys read as false here, matching these fields' defaults.
        manualApproval = nbt.getBoolean("ManualApproval");
        namedOnlyFilter = nbt.getBoolean("NamedOnlyFilter");
        pendingCapture = nbt.contains("PendingCapture", Tag.TAG_COMPOUND)
                ? DarknessSnapshot.Data.load(nbt.getCompound("PendingCapture"), registries)
                : null;
        // Clearing first ensures that a missing BackupLocation tag leaves no stale position.
        // setBackupLocation also nulls backupEntityId read above, so if both tags are present the
        // position wins.
        clearBackupLocation();
        if (nbt.contains("BackupLocation", Tag.TAG_COMPOUND)) {
            CompoundTag backup = nbt.getCompound("BackupLocation");
            setBackupLocation(
                    backup.getString("Level"),
                    backup.getDouble("X"),
                    backup.getDouble("Y"),
                    backup.getDouble("Z"),
                    backup.getFloat("Yaw"),
                    backup.getFloat("Pitch")
            );
        }
    }

    @Nullable
    public static LooterCapability get(Player player) {
        return player.getCapability(CAPABILITY);
    }
}
