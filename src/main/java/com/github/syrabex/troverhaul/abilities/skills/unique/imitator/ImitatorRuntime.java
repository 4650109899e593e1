/*
 * Runs the server side of the Imitator skill: recording entity forms into a per-player library,
 * turning the player into a stored form, summoning training replicas, and undoing all of it on
 * revert. Recording stores a pending slot that commitRecordSelection later saves. A transform
 * drains MP in beginTransformFromSelection, captures a baseline in startTransform, and holds the
 * player hidden in tickPlayer until applySnapshot applies stats, skills, items, team and disguise.
 * forceRevert reverses these from the ActiveTransformation kept in ImitationLibraryCapability.
 * Copied items carry the owner's UUID in custom data so that revert can sweep them from
 * inventories, containers, storages and the ground. Two static maps track deferred purges and
 * borrowed replica libraries.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.skill.TensuraSkillCapability;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenImitatorSlotsPacket;
import com.github.syrabex.troverhaul.network.SyncImitatorDisguisePacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class ImitatorRuntime {
    /**
     * Custom-data key that holds the owning imitator's UUID on copied items; markTemp writes it
     * and every purge compares it with the reverting player's UUID, so one imitator's revert
     * leaves another imitator's copies alone.
     */
    private static final String TEMP_ITEM_TAG = "troverhaul.imitation.temp";
    // Imitator always produces a recognizable stand-in, but low EP forms are heavily downscaled.
    private static final double MIN_REPRODUCTION_SCALE = 0.25;
    /**
     * Floor for recording precision; calculateRecordingPrecision, observeSeenForm and
     * displaySlotName all clamp to it, so even a far, fast, high-EP target yields at least 35%.
     */
    private static final double MIN_PRECISION = 0.35;
    /**
     * Added to the EP ratio for mastered users before clamping, e.g. a ratio of 0.20 becomes 0.35.
     */
    private static final double MASTERED_REPRODUCTION_BONUS = 0.15;
    /**
     * Scales at or above this count as full power: scaleStat and scaleAttribute then copy target
     * values unscaled, and startTransform passes isFullPower of the effective scale into
     * beginActive.
     */
    private static final double FULL_POWER_THRESHOLD = 0.95;
    /**
     * Precision needed for applySnapshot to restore a player target's whole skill storage;
     * shouldRefreshSeenForm also stops refreshing a seen form once its precision reaches this
     * value, and seen forms are capped at it.
     */
    private static final double PRECISE_SKILL_MIRROR_THRESHOLD = 0.85;
    /**
     * Precision at which a mirrored player form also joins the target's scoreboard team; below it
     * the precision message is shown in yellow.
     */
    private static final double TEAM_MIRROR_PRECISION_THRESHOLD = 0.7;
    /**
     * observeSeenForm scans only on ticks divisible by this, i.e. every two seconds at 20 ticks
     * per second.
     */
    private static final int SEEN_FORM_SCAN_INTERVAL_TICKS = 40;
    // Routine vision refreshes become allowed after the stored impression fades.
    private static final long SEEN_FORM_REFRESH_TICKS = 600L;
    /**
     * Look range in blocks for passive seen-form observation.
     */
    private static final float SEEN_FORM_RANGE = 16.0f;
    /**
     * Entity tag that isTrainingReplica checks; the owner and expiry keys below sit in the
     * replica's persistent data.
     */
    private static final String TRAINING_REPLICA_TAG = "troverhaul_imitator_replica";
    private static final String REPLICA_OWNER_TAG = "troverhaul.imitator.replica_owner";
    private static final String REPLICA_EXPIRE_TAG = "troverhaul.imitator.replica_expire";
    /**
     * 3600 ticks, three minutes at 20 ticks per second; stored on each replica as an absolute
     * expiry game time.
     */
    private static final int REPLICA_DURATION_TICKS = 20 * 60 * 3;
    /**
     * Replicas farther than this from their owner, or in another level, are discarded by
     * cleanupTrainingReplicas; compared squared as 9216.
     */
    private static final double REPLICA_CLEANUP_RANGE = 96.0;
    /**
     * Precision gain per successful transform; replicas give half this, 0.01.
     */
    private static final double TRANSFORM_PRECISION_GAIN = 0.02;
    private static final double REPLICA_PRECISION_GAIN = 0.01;
    /**
     * Precision counted as perfect; it halves transform and replica MP costs and shows "Perfect"
     * in slot names.
     */
    private static final double PERFECT_FORM_THRESHOLD = 0.999;
    private static final double PERFECT_FORM_COST_MULTIPLIER = 0.5;
    /**
     * Owners whose copied items still need removing from other holders; forceRevert adds to it and
     * applyDeferredTempCleanupForPlayer reads it.
     */
    private static final Set<UUID> DEFERRED_OWNER_PURGES = ConcurrentHashMap.newKeySet();
    /**
     * Maps a borrowing player's UUID to the UUID of the player whose library they opened for
     * replicas; the entry lives from beginReplicaSelection's borrowed branch until a successful
     * spawn, a failed lookup in getReplicaSelection, or clearBorrowedReplicaMemory.
     */
    private static final ConcurrentHashMap<UUID, UUID> BORROWED_REPLICA_SOURCES = new ConcurrentHashMap<>();

    private ImitatorRuntime() {
    }

    /**
     * Looks up the item-handler capability at the block entity's own position with no side, or
     * returns null for a missing or level-less block entity; purge and presence checks use it
     * beside the plain Container check so capability-only storages are covered too.
     */
    private static IItemHandler getBlockItemHandler(BlockEntity blockEntity) {
        if (blockEntity == null || !blockEntity.hasLevel()) {
            return null;
        }
        return Capabilities.ItemHandler.BLOCK.getCapability(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity, null);
    }

    /**
     * Starts slot selection for a valid recording target.
     */
    public static void startRecording(ServerPlayer recorder, LivingEntity target, boolean mastered) {
        // Builds a snapshot of the target and parks it as the pending record, then opens the slot
        // screen in RECORD mode; nothing is saved until commitRecordSelection runs with the
        // matching pending id.
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(recorder);
        if (cap == null) {
            return;
        }
        if (target == null) {
            return;
        }
        // Mirror-created entities are not recordable.
        if (TroverhaulUniqueSkillEvents.isMirrorCreation(target)) {
            recorder.sendSystemMessage(Component.literal("Imitator cannot record mirror-created copies.").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!isRecordableFormTarget(target)) {
            recorder.sendSystemMessage(Component.literal("Imitator can only record players and mob entities.").withStyle(ChatFormatting.RED));
            return;
        }
        // Non-mastered recordings keep every non-ultimate skill of the target; mastered recordings
        // keep only skills accepted by ImitatorSkill.isMasteredRecordingSkill. observeSeenForm
        // uses the same filter.
        ImitationSnapshots.ImitationFormSnapshot snap = ImitationSnapshots.ImitationFormSnapshot.fromEntity(target, recorder, mastered ? ImitatorSkill::isMasteredRecordingSkill : inst -> {
            ManasSkill manasSkill = inst.getSkill();
            return manasSkill instanceof Skill skill && skill.getType() != Skill.SkillType.ULTIMATE;
        });
        String name = target.getDisplayName().getString();
        // Precision is fixed at recording time from distance, motion, EP gap, analysis level and
        // mastery, and later caps the transform scale.
        double precision = calculateRecordingPrecision(recorder, target, snap, mastered);
        // The pending record stays on the player until slot selection commits or expires.
        ImitationSnapshots.FormSlot pending = new ImitationSnapshots.FormSlot(name, snap, recorder.level().getGameTime(), precision);
        cap.setPendingRecord(pending);
        sendSlotScreen(recorder, OpenImitatorSlotsPacket.Mode.RECORD, pending.recordedGameTime(), name);
    }

    /**
     * Applies a saved selected form to the player after validating empty inventory requirements.
     */
    public static boolean startTransform(ServerPlayer player, int slotIndex, boolean mirrorSyncEnabled, double powerScale) {
        // These checks repeat those in beginTransformFromSelection; a false return here reaches
        // the caller after MP was already drained, and the caller then skips the precision gain
        // and mastery point.
        Optional<ManasSkillInstance> skillOpt = getImitationSkill(player);
        if (skillOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return false;
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return false;
        }
        Optional<ImitationSnapshots.FormSlot> slotOpt = cap.getTransformSelection(slotIndex);
        if (slotOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("No recorded form in that slot.").withStyle(ChatFormatting.RED));
            return false;
        }
        if (!isRecordableSnapshot(slotOpt.get().snapshot())) {
            player.sendSystemMessage(Component.literal("Transform failed: that recording is not a player or mob form.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Armor and inventory must be empty before the player enters a copied form.
        if (!isInventoryEmpty(player)) {
            player.sendSystemMessage(Component.literal("Transform failed: inventory and armor must be empty.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Always revert first so the new form captures a clean baseline.
        forceRevert(player, false);
        // Captured after forceRevert, so the baseline holds the player's own values rather than a
        // previous form's; scaleStat and scaleAttribute use it as a floor and forceRevert restores
        // from it.
        ImitationSnapshots.BaselineSnapshot baseline = ImitationSnapshots.BaselineSnapshot.capture(player);
        ImitationSnapshots.FormSlot slot = slotOpt.get();
        // Precision caps the power scale: power 0.6 on a 0.8-precision slot gives 0.6, while power
        // 1.0 on the same slot gives 0.8, which is under the 0.95 full-power threshold.
        double effectiveScale = Math.min(powerScale, slot.precision());
        // Mirror sync needs both the caller's flag and the player's stored toggle.
        cap.beginActive(slot, baseline, isFullPower(effectiveScale), mirrorSyncEnabled && cap.isMirrorSyncToggled());
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        if (active != null) {
            active.powerScale = effectiveScale;
            active.precision = slot.precision();
            // The was* flags are read before applyHiddenState below overwrites them; applySnapshot
            // and forceRevert restore the player from these values.
            active.wasInvisible = player.isInvisible();
            active.wasInvulnerable = player.isInvulnerable();
            active.wasSilent = player.isSilent();
            active.wasNoPhysics = player.noPhysics;
            active.wasNoGravity = player.isNoGravity();
            active.hadInvisibilityEffect = player.hasEffect(MobEffects.INVISIBILITY);
            // The anchor is where tickPlayer pins the player while molding.
            Vec3 pos = player.position();
            active.anchorX = pos.x;
            active.anchorY = pos.y;
            active.anchorZ = pos.z;
        }
        ImitationSnapshots.ImitationFormSnapshot selectedSnap = slotOpt.get().snapshot();
        if (active != null) {
            // Set now so that a revert during molding still knows whether to rebroadcast the
            // player's tab entry.
            active.playerDisguise = selectedSnap.isPlayerForm();
        }
        // Player disguises leave the tab while mob disguises remain visible as a normal player name.
        if (selectedSnap.isPlayerForm()) {
            IdentityOverlay.broadcastLeave(player);
        } else {
            IdentityOverlay.showInTab(player);
        }
        // Hides the player for the molding phase; tickPlayer keeps reasserting these flags until
        // applySnapshot restores them.
        applyHiddenState(player, active, true);
        player.sendSystemMessage(Component.literal("Imitation molding begins...").withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    public static void beginTransformSelection(ServerPlayer player) {
        if (getImitationSkill(player).isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        // Only informs when nothing is stored; the transform screen still opens and lists saved
        // slots followed by seen forms.
        boolean any = cap.getSlots().stream().anyMatch(Objects::nonNull) || !cap.getSeenForms().isEmpty();
        if (!any) {
            player.sendSystemMessage(Component.literal("No recorded forms."));
        }
        sendSlotScreen(player, OpenImitatorSlotsPacket.Mode.TRANSFORM, -1L, "");
    }

    public static void beginTransformFromSelection(ServerPlayer player, int slotIndex) {
        if (getImitationSkill(player).isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        Optional<ImitationSnapshots.FormSlot> slotOpt = cap.getTransformSelection(slotIndex);
        if (slotOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("No recorded form in that slot.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!isRecordableSnapshot(slotOpt.get().snapshot())) {
            player.sendSystemMessage(Component.literal("Transform failed: that recording is not a player or mob form.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!isInventoryEmpty(player)) {
            player.sendSystemMessage(Component.literal("Transform failed: inventory and armor must be empty.").withStyle(ChatFormatting.RED));
            return;
        }
        // Cost and power scale are worked out here, before startTransform, which only applies the
        // chosen form.
        double userEp = TensuraEPCapability.getEP(player);
        double targetEp = slotOpt.get().snapshot().getEp();
        boolean mirrorSyncEnabled = cap.isMirrorSyncToggled();
        Optional<ManasSkillInstance> instOpt = getImitationSkill(player);
        if (instOpt.isEmpty()) {
            return;
        }
        ManasSkillInstance inst = instOpt.get();
        boolean mastered = inst.isMastered(player);
        // Scale comes from EP ratio: user 2000 against target 10000 gives 0.2, clamped to 0.25, or
        // 0.35 when mastered.
        double powerScale = calculateReproductionScale(userEp, targetEp, mastered);
        double baseCost = mastered ? 3000.0 : 5000.0;
        // Costs: mastered 3000 base plus 100000 for mirror sync, 103000 total; unmastered 205000
        // with sync. A perfect form halves it, e.g. 103000 to 51500.
        double mirrorCost = (mirrorSyncEnabled && cap.isMirrorSyncToggled()) ? (mastered ? 100000.0 : 200000.0) : 0.0;
        double totalCost = applyPerfectFormDiscount(slotOpt.get(), baseCost + mirrorCost);
        // MP is taken before startTransform runs its own checks; if drainage fails nothing else
        // happens.
        if (!tryDrainMagicule(player, totalCost)) {
            return;
        }
        if (isPerfectForm(slotOpt.get())) {
            player.sendSystemMessage(Component.literal("Perfect Imitation: MP cost reduced.").withStyle(ChatFormatting.AQUA));
        }
        // Precision gain and mastery point are granted only when the transform actually began.
        if (startTransform(player, slotIndex, mirrorSyncEnabled, powerScale)) {
            refineOwnFormPrecision(player, slotIndex, TRANSFORM_PRECISION_GAIN);
            inst.addMasteryPoint(player);
        }
    }

    public static void beginReplicaSelection(ServerPlayer player) {
        Optional<ManasSkillInstance> instOpt = getImitationSkill(player);
        if (instOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!instOpt.get().isMastered(player)) {
            player.sendSystemMessage(Component.literal("Replica training requires mastered Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        // Looking at another player within 10 blocks who has any saved or seen form opens that
        // player's library; the borrower-to-owner entry tells beginReplicaFromSelection which
        // library the slot index refers to.
        LivingEntity memoryTarget = TroverhaulSkillHelper.getTargetingEntity(player, 10.0, true);
        if (memoryTarget instanceof ServerPlayer memoryOwner && memoryOwner != player) {
            ImitationLibraryCapability borrowedCap = ImitationLibraryCapability.get(memoryOwner);
            boolean anyBorrowed = borrowedCap != null && (borrowedCap.getSlots().stream().anyMatch(Objects::nonNull) || !borrowedCap.getSeenForms().isEmpty());
            if (anyBorrowed) {
                BORROWED_REPLICA_SOURCES.put(player.getUUID(), memoryOwner.getUUID());
                sendBorrowedReplicaSlotScreen(player, borrowedCap, memoryOwner.getDisplayName().getString());
                player.sendSystemMessage(Component.literal("Borrowing replica memories from " + memoryOwner.getDisplayName().getString() + ".").withStyle(ChatFormatting.AQUA));
                return;
            }
        }
        // Clearing the entry here makes a later replica selection read the player's own library.
        BORROWED_REPLICA_SOURCES.remove(player.getUUID());
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        boolean any = cap.getSlots().stream().anyMatch(Objects::nonNull) || !cap.getSeenForms().isEmpty();
        // Unlike the transform screen, the replica screen is not opened when nothing is stored.
        if (!any) {
            player.sendSystemMessage(Component.literal("No recorded forms."));
            return;
        }
        sendSlotScreen(player, OpenImitatorSlotsPacket.Mode.REPLICA, -1L, "");
    }

    public static void beginReplicaFromSelection(ServerPlayer player, int slotIndex) {
        Optional<ManasSkillInstance> instOpt = getImitationSkill(player);
        if (instOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        ManasSkillInstance inst = instOpt.get();
        if (!inst.isMastered(player)) {
            player.sendSystemMessage(Component.literal("Replica training requires mastered Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        // Read before getReplicaSelection, because that call removes the entry when the owner is
        // offline or too far.
        boolean borrowed = BORROWED_REPLICA_SOURCES.containsKey(player.getUUID());
        Optional<ImitationSnapshots.FormSlot> slotOpt = getReplicaSelection(player, slotIndex);
        if (slotOpt.isEmpty()) {
            player.sendSystemMessage(Component.literal("No recorded form in that slot.").withStyle(ChatFormatting.RED));
            return;
        }
        // Replicas cost 3000 MP, or 1500 for a perfect form.
        double cost = applyPerfectFormDiscount(slotOpt.get(), 3000.0);
        if (!tryDrainMagicule(player, cost)) {
            return;
        }
        if (isPerfectForm(slotOpt.get())) {
            player.sendSystemMessage(Component.literal("Perfect Imitation: replica cost reduced.").withStyle(ChatFormatting.AQUA));
        }
        // On success the borrowed link is dropped; the precision gain goes only to the player's
        // own forms, since in borrowed mode the slot index points into someone else's library.
        if (spawnTrainingReplica(player, slotOpt.get(), inst.isMastered(player))) {
            BORROWED_REPLICA_SOURCES.remove(player.getUUID());
            if (!borrowed) {
                refineOwnFormPrecision(player, slotIndex, REPLICA_PRECISION_GAIN);
            }
            inst.addMasteryPoint(player);
        }
    }

    private static double applyPerfectFormDiscount(ImitationSnapshots.FormSlot slot, double cost) {
        // Halves the cost when the slot's precision is at least 0.999.
        return isPerfectForm(slot) ? cost * PERFECT_FORM_COST_MULTIPLIER : cost;
    }

    private static boolean isPerfectForm(ImitationSnapshots.FormSlot slot) {
        return slot != null && slot.precision() >= PERFECT_FORM_THRESHOLD;
    }

    public static boolean isRecordableFormTarget(LivingEntity target) {
        // Accepts players and Mob subclasses only; other living entities such as armor stands are
        // rejected.
        return target instanceof Player || target instanceof Mob;
    }

    private static boolean isRecordableSnapshot(ImitationSnapshots.ImitationFormSnapshot snap) {
        return snap != null && (snap.isPlayerForm() || snap.isMobForm());
    }

    private static void refineOwnFormPrecision(ServerPlayer player, int slotIndex, double precisionGain) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        // The capability decides how the gain is applied to the selected form; an empty result
        // means nothing changed, so no sync or message follows.
        Optional<ImitationSnapshots.FormSlot> refined = cap.refineTransformSelection(slotIndex, precisionGain);
        if (refined.isEmpty()) {
            return;
        }
        ImitationLibraryCapability.syncPersistent(player);
        // Rounded for display, e.g. 0.874 shows as 87%; the message turns green once it rounds to
        // 100.
        int precision = (int) Math.round(refined.get().precision() * 100.0);
        player.sendSystemMessage(Component.literal("Form precision refined to " + precision + "%.").withStyle(precision >= 100 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }

    private static Optional<ImitationSnapshots.FormSlot> getReplicaSelection(ServerPlayer player, int slotIndex) {
        // In borrowed mode the slot comes from the owner's library, but only while that owner is
        // online and within 16 blocks (256 squared).
        UUID borrowedOwnerId = BORROWED_REPLICA_SOURCES.get(player.getUUID());
        if (borrowedOwnerId != null && player.server != null) {
            ServerPlayer borrowedOwner = player.server.getPlayerList().getPlayer(borrowedOwnerId);
            if (borrowedOwner != null && borrowedOwner.distanceToSqr(player) <= 256.0) {
                ImitationLibraryCapability borrowedCap = ImitationLibraryCapability.get(borrowedOwner);
                if (borrowedCap != null) {
                    return borrowedCap.getTransformSelection(slotIndex);
                }
            }
            // A stale borrow falls through to empty rather than the player's own library, so the
            // player is told the slot is empty and must reselect.
            BORROWED_REPLICA_SOURCES.remove(player.getUUID());
            return Optional.empty();
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        return cap == null ? Optional.empty() : cap.getTransformSelection(slotIndex);
    }

    private static boolean spawnTrainingReplica(ServerPlayer player, ImitationSnapshots.FormSlot slot, boolean mastered) {
        ImitationSnapshots.ImitationFormSnapshot snap = slot.snapshot();
        if (!isRecordableSnapshot(snap)) {
            player.sendSystemMessage(Component.literal("That form cannot produce a training replica.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Player forms and snapshots without a type become zombies, as does any type that resolves
        // to the player type, so no player entity is created here.
        EntityType<?> type = snap.isPlayerForm() || snap.entityType() == null ? EntityType.ZOMBIE : BuiltInRegistries.ENTITY_TYPE.get(snap.entityType());
        if (type == null || type == EntityType.PLAYER) {
            type = EntityType.ZOMBIE;
        }
        Entity entity = type.create(player.serverLevel());
        if (!(entity instanceof LivingEntity replica)) {
            player.sendSystemMessage(Component.literal("That form cannot produce a training replica.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Spawns three blocks ahead in the horizontal look direction at the player's height, with
        // yaw turned 180 degrees so the replica faces the player.
        Vec3 look = player.getLookAngle();
        Vec3 spawn = player.position().add(look.x * 3.0, 0.0, look.z * 3.0);
        replica.moveTo(spawn.x, player.getY(), spawn.z, player.getYRot() + 180.0f, 0.0f);
        replica.setCustomName(Component.literal("Replica: " + slot.name()));
        replica.setCustomNameVisible(true);
        // The tag, owner UUID and expiry time together let isReplicaOwnedBy find it for timed
        // cleanup and for discarding on owner events.
        replica.addTag(TRAINING_REPLICA_TAG);
        CompoundTag data = replica.getPersistentData();
        data.putUUID(REPLICA_OWNER_TAG, player.getUUID());
        data.putLong(REPLICA_EXPIRE_TAG, player.level().getGameTime() + REPLICA_DURATION_TICKS);
        // Replicas do not drop EP on death.
        TensuraEPCapability.getFrom(replica).ifPresent(ep -> ep.setSkipEPDrop(true));
        applyReplicaStats(player, replica, slot, mastered);
        if (replica instanceof Mob mob) {
            // Persistence keeps the replica from despawning before its expiry; zero drop chances
            // stop its equipment dropping, and it starts targeting its creator.
            mob.setPersistenceRequired();
            mob.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
            mob.setDropChance(EquipmentSlot.OFFHAND, 0.0f);
            mob.setDropChance(EquipmentSlot.HEAD, 0.0f);
            mob.setDropChance(EquipmentSlot.CHEST, 0.0f);
            mob.setDropChance(EquipmentSlot.LEGS, 0.0f);
            mob.setDropChance(EquipmentSlot.FEET, 0.0f);
            mob.setTarget(player);
        }
        // Added to the level only after tags and stats are set, so it enters fully configured.
        player.serverLevel().addFreshEntity(replica);
        player.sendSystemMessage(Component.literal("Training replica created: " + slot.name() + ".").withStyle(ChatFormatting.AQUA));
        return true;
    }

    private static void applyReplicaStats(ServerPlayer owner, LivingEntity replica, ImitationSnapshots.FormSlot slot, boolean mastered) {
        ImitationSnapshots.ImitationFormSnapshot snap = slot.snapshot();
        // Scaled from the owner's EP against the snapshot's EP, then capped by slot precision,
        // like startTransform.
        double powerScale = calculateReproductionScale(TensuraEPCapability.getEP(owner), snap.getEp(), mastered);
        double effectiveScale = Math.min(powerScale, slot.precision());
        // Unlike applyStatOverride, each recorded value is multiplied directly with no baseline
        // floor; attributes the replica type lacks are skipped.
        snap.attributes().forEach((id, value) -> {
            Attribute attr = BuiltInRegistries.ATTRIBUTE.get(id);
            if (attr != null && replica.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr)) != null) {
                replica.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr)).setBaseValue(Math.max(0.0, value * effectiveScale));
            }
        });
        if (replica.getAttribute(Attributes.MAX_HEALTH) != null) {
            // Max health is set before current health so the clamp below uses the new maximum: max
            // health 40 at scale 0.5 gives 20, and recorded health 30 gives 15, kept within 1 to
            // 20.
            double maxHealth = Math.max(1.0, snap.getMaxHealth() * effectiveScale);
            replica.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        }
        replica.setHealth(Math.max(1.0f, Math.min(replica.getMaxHealth(), (float) (snap.getHealth() * effectiveScale))));
        TensuraEPCapability.setLivingEP(replica, Math.max(0.0, snap.getEp() * effectiveScale));
        TensuraEPCapability.setCurrentLivingEP(replica, Math.max(0.0, snap.getCurrentEp() * effectiveScale));
        TensuraEPCapability.setSpiritualHealth(replica, Math.max(0.0, snap.getSpiritualHealth() * effectiveScale));
    }

    /**
     * Advances the transformation and active form effects for a player.
     */
    public static void tickPlayer(ServerPlayer player) {
        // Every 100 ticks the player's expired or distant replicas are swept, before the skill
        // check, so this runs even without Imitator or an active form.
        if (player.tickCount % 100 == 0) {
            cleanupTrainingReplicas(player);
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        Optional<ManasSkillInstance> skillOpt = getImitationSkill(player);
        // applyFullPlayerSkillMirror can replace the whole skill storage with the target's and
        // then marks skillStorageOverridden; Imitator may be absent from storage then, so its
        // absence alone does not revert that form.
        boolean hasSkill = skillOpt.isPresent();

        // Without Imitator, revert any active form unless its skill storage was overridden.
        if (!hasSkill && (active == null || !active.skillStorageOverridden)) {
            if (active != null) {
                forceRevert(player, false);
            }
            return;
        }

        // Passive: store impressions only after vision and refresh timing allow it.
        if (active == null) {
            // Mastery is passed on so the seen snapshot uses the same skill filter as a manual
            // recording.
            skillOpt.ifPresent(instance -> observeSeenForm(player, cap, instance.isMastered(player)));
            return;
        }
        // While molding, the player is held at the anchor, hidden and blinded.
        if (active.transformingSequence) {
            // Counts down from the value the capability set when the form began; at zero
            // applySnapshot runs and clears transformingSequence, so this branch stops.
            active.transformingTicks--;
            // 0.0625 is 0.25 blocks squared; the player is pulled back only after drifting farther
            // than that.
            if (player.distanceToSqr(active.anchorX, active.anchorY, active.anchorZ) > 0.0625) {
                player.teleportTo(active.anchorX, active.anchorY, active.anchorZ);
            }
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0f;
            player.setInvisible(true);
            player.setInvulnerable(true);
            player.noPhysics = true;
            player.setNoGravity(true);
            // Short blindness is reapplied every molding tick, so it lapses soon after molding
            // ends.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 10, 0, true, false, false));
            if (active.transformingTicks <= 0) {
                applySnapshot(player, cap);
            }
            return;
        }
    }

    /**
     * Returns whether an entity came from the mastered replica summon.
     */
    public static boolean isTrainingReplica(Entity entity) {
        // Ownership is not checked here; isReplicaOwnedBy adds the owner match.
        return entity != null && entity.getTags().contains(TRAINING_REPLICA_TAG);
    }

    /**
     * Discards all training replicas owned by the supplied player.
     */
    public static void discardTrainingReplicasOwnedBy(ServerPlayer owner) {
        if (owner == null || owner.server == null) {
            return;
        }
        // Searches every level inside its world border and height range, with no expiry or
        // distance test, so all of this owner's replicas are removed.
        UUID ownerId = owner.getUUID();
        for (ServerLevel level : owner.server.getAllLevels()) {
            WorldBorder border = level.getWorldBorder();
            AABB box = new AABB(border.getMinX(), level.getMinBuildHeight(), border.getMinZ(),
                    border.getMaxX(), level.getMaxBuildHeight(), border.getMaxZ());
            for (LivingEntity replica : level.getEntitiesOfClass(LivingEntity.class, box, entity -> isReplicaOwnedBy(entity, ownerId))) {
                replica.discard();
            }
        }
    }

    public static void clearBorrowedReplicaMemory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Clears the player both as a borrower and as a borrowed-from owner, so no one keeps
        // reading this player's library.
        UUID id = player.getUUID();
        BORROWED_REPLICA_SOURCES.remove(id);
        BORROWED_REPLICA_SOURCES.entrySet().removeIf(entry -> id.equals(entry.getValue()));
    }

    private static void cleanupTrainingReplicas(ServerPlayer owner) {
        if (owner == null || owner.server == null) {
            return;
        }
        UUID ownerId = owner.getUUID();
        // Same sweep as discardTrainingReplicasOwnedBy but selective: a replica goes only when
        // expired or too far.
        long now = owner.level().getGameTime();
        double maxDistanceSqr = REPLICA_CLEANUP_RANGE * REPLICA_CLEANUP_RANGE;
        for (ServerLevel level : owner.server.getAllLevels()) {
            WorldBorder border = level.getWorldBorder();
            AABB box = new AABB(border.getMinX(), level.getMinBuildHeight(), border.getMinZ(),
                    border.getMaxX(), level.getMaxBuildHeight(), border.getMaxZ());
            for (LivingEntity replica : level.getEntitiesOfClass(LivingEntity.class, box, entity -> isReplicaOwnedBy(entity, ownerId))) {
                CompoundTag data = replica.getPersistentData();
                // A replica without the expiry key never expires by time and is removed only by
                // distance or level change.
                boolean expired = data.contains(REPLICA_EXPIRE_TAG, Tag.TAG_LONG) && data.getLong(REPLICA_EXPIRE_TAG) <= now;
                // Any replica in a different level from its owner counts as too far.
                boolean tooFar = replica.level() != owner.level() || replica.distanceToSqr(owner) > maxDistanceSqr;
                if (expired || tooFar) {
                    replica.discard();
                }
            }
        }
    }

    private static boolean isReplicaOwnedBy(Entity entity, UUID ownerId) {
        // Both the replica tag and a matching owner UUID in persistent data are required.
        if (!isTrainingReplica(entity) || ownerId == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return data.hasUUID(REPLICA_OWNER_TAG) && ownerId.equals(data.getUUID(REPLICA_OWNER_TAG));
    }
    /**
     * Finalizes the captured form state, profile, skills, inventory, and broadcast disguise metadata.
     */
    private static void applySnapshot(ServerPlayer player, ImitationLibraryCapability cap) {
        // Runs once when molding ends; after it the form is complete and only forceRevert undoes
        // it.
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        if (active == null) {
            return;
        }
        // Cleared before the rest so tickPlayer no longer runs the molding branch;
        // applyHiddenState then restores the flags saved by startTransform.
        active.transformingSequence = false;
        applyHiddenState(player, active, false);
        // Only clear invisibility if the player was not invisible before the transformation.
        if (!active.wasInvisible && !active.hadInvisibilityEffect && !player.hasEffect(MobEffects.INVISIBILITY)) {
            player.setInvisible(false);
        }
        player.noPhysics = active.wasNoPhysics;
        player.setNoGravity(active.wasNoGravity);
        player.setInvulnerable(active.wasInvulnerable);
        player.setSilent(active.wasSilent);

        ImitationSnapshots.ImitationFormSnapshot snap = active.formSlot.snapshot();
        // A player form only counts its target as online when that UUID is on this server's player
        // list now.
        boolean targetOnline = false;
        if (snap.targetUuid() != null) {
            ServerPlayer target = player.server.getPlayerList().getPlayer(snap.targetUuid());
            targetOnline = target != null;
        }

        // Player disguises hide their own tab entry while the impersonated player is online.
        if (snap.isPlayerForm()) {
            IdentityOverlay.applyDisguise(player, snap, targetOnline);
            if (targetOnline) {
                IdentityOverlay.hideFromTab(player);
            } else {
                IdentityOverlay.showInTab(player);
            }
        } else {
            // Mob disguises remain visible in the tab list.
            IdentityOverlay.showInTab(player);
        }

        // Player forms mirror stats, skills, inventory and team only with mirror sync; without it
        // the player just wears the look.
        if (snap.isPlayerForm()) {
            if (active.mirrorSyncEnabled) {
                applyStatOverride(player, snap, active);
                // The whole skill storage is copied only when mirrorGatePassed is set and
                // precision is at least 0.85; otherwise only skills accepted by
                // isMasteredRecordingSkill are learned.
                if (active.mirrorGatePassed && active.precision >= PRECISE_SKILL_MIRROR_THRESHOLD) {
                    applyFullPlayerSkillMirror(player, snap, active);
                } else {
                    applySkillOverride(player, snap, active, ImitatorSkill::isMasteredRecordingSkill);
                }
                // Replaces the emptied inventory with the target's recorded items, each marked as
                // temporary.
                loadTemporaryInventory(player, snap, active);
                // Team mirroring needs precision of at least 0.7, e.g. a 0.69 form keeps the
                // player's team removed no further.
                if (active.precision >= TEAM_MIRROR_PRECISION_THRESHOLD) {
                    applyTeamOverride(player, snap, active);
                }
            } else {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.surface_active").withStyle(ChatFormatting.GRAY));
            }
        } else if (active.mirrorSyncEnabled) {
            // Mob forms only mirror stats and skills when mirror sync is enabled.
            applyStatOverride(player, snap, active);
            // With the gate passed a mob form grants every non-ultimate recorded skill; otherwise
            // only the mastered-recording subset.
            if (active.mirrorGatePassed) {
                applySkillOverride(player, snap, active);
            } else {
                applySkillOverride(player, snap, active, ImitatorSkill::isMasteredRecordingSkill);
            }
        }

        // Only player forms swap the profile; mob forms are shown through the disguise packet
        // alone.
        if (snap.isPlayerForm()) {
            applyDisguiseProfile(player, snap, active);
        }
        // Player forms broadcast the player entity type with profile data; mob forms broadcast the
        // recorded type with cleaned entity NBT.
        ResourceLocation disguiseType = snap.isPlayerForm() ? BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER) : snap.entityType();
        CompoundTag disguiseNbt = snap.isPlayerForm() ? buildPlayerDisguiseNbt(snap) : ensureDisguiseNbt(snap);
        active.disguiseType = disguiseType;
        // A copy is kept on the active record so later edits to the broadcast tag do not change
        // it.
        active.disguiseNbt = disguiseNbt == null ? null : disguiseNbt.copy();
        active.playerDisguise = snap.isPlayerForm();
        CompoundTag appraisalTag = ImitationSnapshots.AppraisalSnapshot.from(snap).save();
        syncDisguise(player, disguiseType, snap.isPlayerForm(), disguiseNbt, appraisalTag, snap.skinImage(), snap.capeImage(), snap.skinModel(), snap.getCameraHeight());
        // Runs after the disguise is applied, so nearby mobs drop a target that now looks like a
        // form they ignore.
        clearIgnoredFormAttackers(player, snap);
        // Counts only skills this form added, since already-known ones were never tracked.
        int tempSkillCount = active.temporarySkills.size();
        if (active.mirrorSyncEnabled) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.mirror_active", tempSkillCount).withStyle(ChatFormatting.AQUA));
            if (!active.mirrorGatePassed) {
                // e.g. a power scale of 0.62 reports 62%.
                int percent = (int) Math.round(active.powerScale * 100.0);
                player.sendSystemMessage(Component.literal("Form reproduction limited to " + percent + "%; stats and skills were scaled.").withStyle(ChatFormatting.YELLOW));
            }
            if (active.precision < 1.0) {
                int percent = (int) Math.round(active.precision * 100.0);
                player.sendSystemMessage(Component.literal("Imitation precision: " + percent + "%.").withStyle(active.precision >= TEAM_MIRROR_PRECISION_THRESHOLD ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
            }
        }
        player.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.complete").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Clears the target of nearby mobs that should ignore the disguised player.
     */
    private static void clearIgnoredFormAttackers(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap) {
        if (!snap.isMobForm() || snap.entityType() == null) {
            return;
        }
        // Checks mobs within 64 blocks of the player that currently target the player.
        AABB range = player.getBoundingBox().inflate(64.0);
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, range, candidate -> candidate.getTarget() == player && shouldMobIgnoreDisguisedPlayer(candidate, snap))) {
            mob.setTarget(null);
        }
    }

    public static boolean shouldMobIgnoreDisguisedPlayer(Mob mob, ImitationSnapshots.ImitationFormSnapshot snap) {
        // Only mob forms with a recorded type qualify; a form that resolves to the player type
        // never does.
        if (mob == null || !snap.isMobForm() || snap.entityType() == null) {
            return false;
        }
        EntityType<?> copiedType = BuiltInRegistries.ENTITY_TYPE.get(snap.entityType());
        if (copiedType == EntityType.PLAYER) {
            return false;
        }
        // Same-type mobs always ignore the disguise; any other mob ignores it unless the copied
        // type is in the animal-prey tag, so prey forms stay targetable.
        if (copiedType == mob.getType()) {
            return true;
        }
        return !copiedType.is(TensuraEntityTags.ANIMAL_PREY);
    }

    /**
     * Replaces the player's GameProfile properties, keeping a backup of the original profile for revert.
     */
    private static void applyDisguiseProfile(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        CompoundTag profileTag = snap.profileTag();
        // The backup is taken before the properties are cleared below; forceRevert passes it to
        // restoreProfile.
        active.profileBackup = profileToTag(player.getGameProfile());
        // With no profile tag, profileFromTag returns the player's own profile object, which takes
        // the same-object branch below.
        GameProfile targetProfile = profileFromTag(profileTag, player.getGameProfile());
        if (targetProfile == null) {
            return;
        }
        PropertyMap props = player.getGameProfile().getProperties();
        // Apply profile properties without disturbing UUID/name mapping.
        if (targetProfile == player.getGameProfile()) {
            // Same profile: copy its properties out before re-keying them.
            List<Property> toCopy = new ArrayList<>();
            // Same object: the properties are copied out first, since clearing the map would also
            // empty the source being read.
            targetProfile.getProperties().entries().forEach(e -> toCopy.add(e.getValue()));
            props.clear();
            // Entries are re-keyed by property name, with any case of "textures" normalised to
            // lowercase.
            toCopy.forEach(p -> props.put(effectiveKey(p), p));
        } else {
            props.clear();
            targetProfile.getProperties().entries().forEach(e -> props.put(e.getKey(), e.getValue()));
        }

        // The player info is resent except for a player form whose target is online, where
        // applySnapshot has already hidden the tab entry.
        boolean targetOnline = isImpersonatedTargetOnline(player, snap);
        if (!snap.isPlayerForm() || !targetOnline) {
            refreshPlayerInfo(player);
        }
        updateTabListDisplay(player, Component.literal(snap.displayName()));
    }

    /**
     * Applies snapshot attributes, race, resources, health and tags to the player.
     */
    private static void applyStatOverride(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        // Without an active record the scale is 1.0 and floors are zero, so target values are
        // copied as recorded.
        double scale = active == null ? 1.0 : active.powerScale;
        ImitationSnapshots.BaselineSnapshot baseline = active == null ? null : active.baseline;
        snap.attributes().forEach((id, value) -> {
            Attribute attr = BuiltInRegistries.ATTRIBUTE.get(id);
            if (attr != null && player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr)) != null) {
                // Each recorded attribute the player has is set via scaleAttribute, which never
                // drops below the player's own baseline value.
                player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr)).setBaseValue(scaleAttribute(id, value, baseline, scale));
            }
        });
        if (snap.isPlayerForm()) {
            // Race is copied only from player forms.
            ImitationSnapshots.applyRaceById(player, snap.raceId());
        }
        TensuraEPCapability.setLivingEP(player, scaleStat(snap.getEp(), baseline == null ? 0.0 : baseline.ep, scale));
        TensuraEPCapability.setCurrentLivingEP(player, scaleStat(snap.getCurrentEp(), baseline == null ? 0.0 : baseline.currentEp, scale));
        TensuraEPCapability.setSpiritualHealth(player, scaleStat(snap.getSpiritualHealth(), baseline == null ? 0.0 : baseline.spiritualHealth, scale));
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            // Base MP, current MP and aura are scaled against the baseline, then the player
            // capability is synced.
            cap.setBaseMagicule(scaleStat(snap.getMp(), baseline == null ? 0.0 : baseline.baseMp, scale), player, false);
            cap.setMagicule(scaleStat(snap.getMagicule(), baseline == null ? 0.0 : baseline.mp, scale));
            cap.setAura(scaleStat(snap.getAura(), baseline == null ? 0.0 : baseline.aura, scale));
            TensuraPlayerCapability.sync(player);
        });
        // Health is set after attributes so getMaxHealth reflects the copied max health; without a
        // baseline the floor is 0.5, and the result is kept within 0.5 and the new maximum.
        float scaledHealth = (float) scaleStat(snap.getHealth(), baseline == null ? 0.5 : baseline.health, scale);
        player.setHealth(Math.max(0.5f, Math.min(scaledHealth, player.getMaxHealth())));
        // Every existing entity tag is removed and replaced by the form's recorded score tags,
        // with an iteration copy to avoid changing the set while reading it.
        ListTag scoreTags = snap.tags().getList("ScoreTags", Tag.TAG_STRING);
        Set<String> existing = new HashSet<>(player.getTags());
        for (String t : existing) {
            player.removeTag(t);
        }
        for (int i = 0; i < scoreTags.size(); i++) {
            String t = scoreTags.getString(i);
            player.addTag(t);
        }

        // Mob forms become visible, lose the glowing flag and gain the friendly tag that
        // forceRevert removes.
        if (snap.isMobForm()) {
            player.setInvisible(false);
            player.setGlowingTag(false);
            player.addTag("troverhaul_imitation_friendly");
        }
    }

    private static void applyFullPlayerSkillMirror(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        // Presence is noted before restoring, because a null part is restored as nothing and the
        // fallbacks below depend on which parts existed.
        boolean restoredStorage = snap.skillStorageNbt() != null;
        boolean restoredSlots = snap.tensuraSkillCapabilityNbt() != null;
        ImitationSnapshots.SkillNbtReflection.restoreSkillStorageNbt(player, snap.skillStorageNbt());
        ImitationSnapshots.SkillNbtReflection.restoreTensuraSkillCapabilityNbt(player, snap.tensuraSkillCapabilityNbt());
        // Setting this lets tickPlayer keep the form when the restored storage lacks Imitator.
        active.skillStorageOverridden = restoredStorage || restoredSlots;
        if (!restoredStorage) {
            // Without stored skill NBT, skills are granted one by one using the non-ultimate
            // filter.
            applySkillOverride(player, snap, active);
        }
        // Warns only when the recording listed slotted skills but had no slot NBT to restore them
        // from.
        if (!restoredSlots && !snap.slottedSkills().isEmpty()) {
            player.sendSystemMessage(Component.literal("Imitator warning: preset layouts unavailable for this old recording; skills mirrored without preset mapping.").withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void applySkillOverride(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        // Default filter: every skill except ultimates.
        applySkillOverride(player, snap, active, s -> s.getType() != Skill.SkillType.ULTIMATE);
    }

    private static void applySkillOverride(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active, Predicate<Skill> allowSkill) {
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
        // Only recorded ids that resolve to a Skill and pass the filter are considered.
        snap.skills().forEach(id -> {
            ManasSkill skill = registry.get(id);
            if (skill instanceof Skill s && allowSkill.test(s)) {
                // Check if already present (permanent)
                if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                    return; // Don't track removal
                }
                // A skill is tracked only when learnSkill reports success, so forceRevert forgets
                // exactly what this form added.
                if (SkillHelper.learnSkill(player, skill, -2)) {
                    active.temporarySkills.add(id); // Track for removal on revert
                }
            }
        });
    }

    private static double calculateReproductionScale(double userEp, double targetEp, boolean mastered) {
        // No reduction when the target has no EP or the user has at least as much.
        if (targetEp <= 0.0 || userEp >= targetEp) {
            return 1.0;
        }
        // A user with no EP starts at the 0.25 floor, 0.4 when mastered; otherwise the EP ratio:
        // 3000 against 10000 gives 0.3, or 0.45 mastered.
        double scale = userEp <= 0.0 ? MIN_REPRODUCTION_SCALE : userEp / targetEp;
        if (mastered) {
            scale = Math.min(1.0, scale + MASTERED_REPRODUCTION_BONUS);
        }
        return clamp(scale, MIN_REPRODUCTION_SCALE, 1.0);
    }

    private static double calculateRecordingPrecision(ServerPlayer recorder, LivingEntity target, ImitationSnapshots.ImitationFormSnapshot snap, boolean mastered) {
        double distance = recorder.distanceTo(target);
        // Close observation yields a clean read; distant or moving targets reduce fidelity.
        double distanceScore = 1.0 - clamp((distance - 3.0) / 7.0, 0.0, 1.0) * 0.25;
        double motion = target.getDeltaMovement().length();
        // Motion penalty reaches 20% at speed 0.7: speed 0.35 gives 0.9.
        double stillnessScore = 1.0 - clamp(motion / 0.7, 0.0, 1.0) * 0.2;
        double userEp = TensuraEPCapability.getEP(recorder);
        double targetEp = snap == null ? TensuraEPCapability.getEP(target) : snap.getEp();
        double epScore = 1.0;
        if (targetEp > userEp && targetEp > 0.0) {
            // EP penalty scales with the gap up to 25%: user 5000 against target 10000 gives
            // 0.875.
            epScore -= clamp(1.0 - (userEp / targetEp), 0.0, 1.0) * 0.25;
        }
        int analysisLevel = TensuraSkillCapability.getAnalysisLevel(recorder);
        // Analysis level 10 adds 0.10; levels of 20 or more add the 0.20 cap.
        double analysisBonus = clamp(analysisLevel / 100.0, 0.0, 0.2);
        double masteryBonus = mastered ? 0.10 : 0.0;
        // Scores multiply and bonuses add: 0.875 x 0.9 x 0.875 = 0.689, plus 0.10 analysis and
        // 0.10 mastery gives 0.889, within 0.35 to 1.0.
        return clamp(distanceScore * stillnessScore * epScore + analysisBonus + masteryBonus, MIN_PRECISION, 1.0);
    }

    private static void observeSeenForm(ServerPlayer player, ImitationLibraryCapability cap, boolean mastered) {
        if (player.tickCount % SEEN_FORM_SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, SEEN_FORM_RANGE, false);
        // Requires a living entity in the look direction within 16 blocks and in direct line of
        // sight.
        if (target == null || target == player || !player.hasLineOfSight(target)) {
            return;
        }
        if (!isRecordableFormTarget(target)) {
            return;
        }
        if (!shouldRefreshSeenForm(player, cap, target)) {
            return;
        }
        ImitationSnapshots.ImitationFormSnapshot snap = ImitationSnapshots.ImitationFormSnapshot.fromEntity(target, player, mastered ? ImitatorSkill::isMasteredRecordingSkill : inst -> {
            ManasSkill manasSkill = inst.getSkill();
            return manasSkill instanceof Skill skill && skill.getType() != Skill.SkillType.ULTIMATE;
        });
        // Seen forms are worse than manual recordings: 0.889 x 0.75 gives 0.667, and no seen form
        // exceeds 0.85.
        double precision = clamp(calculateRecordingPrecision(player, target, snap, mastered) * 0.75, MIN_PRECISION, 0.85);
        String name = target.getDisplayName().getString();
        // The capability decides how a repeat sighting replaces an older seen form.
        cap.rememberSeenForm(new ImitationSnapshots.FormSlot(name, snap, player.level().getGameTime(), precision));
    }

    private static boolean shouldRefreshSeenForm(ServerPlayer player, ImitationLibraryCapability cap, LivingEntity target) {
        // Returns true when the target is new or its stored impression is old enough to replace.
        long now = player.level().getGameTime();
        UUID targetId = target.getUUID();
        ResourceLocation targetType = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        String targetName = target.getDisplayName().getString();
        for (ImitationSnapshots.FormSlot slot : cap.getSeenForms()) {
            if (slot == null || slot.snapshot() == null) {
                continue;
            }
            // A seen form matches by target UUID, or failing that by the same entity type and
            // display name; the first match decides.
            boolean same = targetId != null && targetId.equals(slot.snapshot().targetUuid());
            if (!same) {
                same = Objects.equals(targetType, slot.snapshot().entityType()) && Objects.equals(targetName, slot.name());
            }
            if (!same) {
                continue;
            }
            // An impression at or above 0.85 precision is never refreshed.
            if (slot.precision() >= PRECISE_SKILL_MIRROR_THRESHOLD) {
                return false;
            }
            // Otherwise refresh after 600 ticks, 30 seconds at 20 ticks per second.
            return now - slot.recordedGameTime() >= SEEN_FORM_REFRESH_TICKS;
        }
        return true;
    }

    private static boolean isFullPower(double powerScale) {
        return powerScale >= FULL_POWER_THRESHOLD;
    }

    private static double scaleAttribute(ResourceLocation id, double targetValue, ImitationSnapshots.BaselineSnapshot baseline, double scale) {
        // Full power or no baseline copies the target value.
        if (isFullPower(scale) || baseline == null) {
            return targetValue;
        }
        Double ownValue = baseline.attributes.get(id);
        // An attribute the player lacked, or a target value at or below the player's own, is
        // copied as is.
        if (ownValue == null || targetValue <= ownValue) {
            return targetValue;
        }
        // Otherwise scaled but floored at the player's own value: own 20, target 100, scale 0.5
        // gives 50; scale 0.1 gives 20.
        return Math.min(targetValue, Math.max(ownValue, targetValue * scale));
    }

    private static double scaleStat(double targetValue, double ownValue, double scale) {
        // Same rule as scaleAttribute: target 10 against own 20 stays 10, and target 100 at scale
        // 0.5 over own 20 gives 50.
        if (isFullPower(scale) || targetValue <= ownValue) {
            return targetValue;
        }
        return Math.min(targetValue, Math.max(ownValue, targetValue * scale));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Applies the snapshot team and team properties to the player's scoreboard entry.
     */
    private static void applyTeamOverride(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        Scoreboard board = player.getScoreboard();
        String playerName = player.getScoreboardName();
        // Always remove current team first
        board.removePlayerFromTeam(playerName);
        if (snap.teamName() == null || snap.teamName().isBlank()) {
            return;
        }
        PlayerTeam team = board.getPlayerTeam(snap.teamName());
        if (team == null) {
            return;
        }
        if (snap.teamData() != null) {
            // Only the first override captures the team's original properties, so repeated applies
            // keep the true original for restoreOverriddenTeam.
            if (active != null && active.overriddenTeamData == null) {
                active.overriddenTeamName = team.getName();
                active.overriddenTeamData = captureTeamData(team, player.registryAccess());
            }
            // These are the shared team's properties, so every member sees the change until revert
            // writes the captured data back.
            applyTeamData(team, snap.teamData(), player.registryAccess());
        }
        board.addPlayerToTeam(playerName, team);
    }

    private static void restoreOverriddenTeam(ServerPlayer player, ImitationLibraryCapability.ActiveTransformation active) {
        // Writes back the saved team properties; nothing happens unless both name and data were
        // captured.
        if (player == null || active == null || active.overriddenTeamName == null || active.overriddenTeamData == null) {
            return;
        }
        PlayerTeam team = player.getScoreboard().getPlayerTeam(active.overriddenTeamName);
        if (team != null) {
            applyTeamData(team, active.overriddenTeamData, player.registryAccess());
        }
    }

    private static CompoundTag captureTeamData(PlayerTeam team, HolderLookup.Provider registries) {
        // Stores color, friendly-fire, visibility and collision settings by name and prefix and
        // suffix as component JSON, in the shape applyTeamData reads.
        CompoundTag tag = new CompoundTag();
        tag.putString("Color", team.getColor().getName());
        tag.putBoolean("FriendlyFire", team.isAllowFriendlyFire());
        tag.putBoolean("SeeFriendlyInvisibles", team.canSeeFriendlyInvisibles());
        tag.putString("NameTagVisibility", team.getNameTagVisibility().name);
        tag.putString("DeathMessageVisibility", team.getDeathMessageVisibility().name);
        tag.putString("CollisionRule", team.getCollisionRule().name);
        tag.putString("Prefix", Component.Serializer.toJson(team.getPlayerPrefix(), registries));
        tag.putString("Suffix", Component.Serializer.toJson(team.getPlayerSuffix(), registries));
        return tag;
    }

    private static void applyTeamData(PlayerTeam team, CompoundTag data, HolderLookup.Provider registries) {
        if (data == null) {
            return;
        }
        // Unknown or missing names resolve to null and leave that property unchanged; empty prefix
        // or suffix JSON is skipped too.
        ChatFormatting color = ChatFormatting.getByName(data.getString("Color"));
        if (color != null) {
            team.setColor(color);
        }
        team.setAllowFriendlyFire(data.getBoolean("FriendlyFire"));
        team.setSeeFriendlyInvisibles(data.getBoolean("SeeFriendlyInvisibles"));
        Team.Visibility nameVis = Team.Visibility.byName(data.getString("NameTagVisibility"));
        if (nameVis != null) {
            team.setNameTagVisibility(nameVis);
        }
        Team.Visibility deathVis = Team.Visibility.byName(data.getString("DeathMessageVisibility"));
        if (deathVis != null) {
            team.setDeathMessageVisibility(deathVis);
        }
        Team.CollisionRule collision = Team.CollisionRule.byName(data.getString("CollisionRule"));
        if (collision != null) {
            team.setCollisionRule(collision);
        }
        String prefixJson = data.getString("Prefix");
        String suffixJson = data.getString("Suffix");
        if (!prefixJson.isEmpty()) {
            team.setPlayerPrefix(Component.Serializer.fromJson(prefixJson, registries));
        }
        if (!suffixJson.isEmpty()) {
            team.setPlayerSuffix(Component.Serializer.fromJson(suffixJson, registries));
        }
    }

    /**
     * Opens the imitator slot selection screen.
     */
    private static void sendSlotScreen(ServerPlayer player, OpenImitatorSlotsPacket.Mode mode, long pendingId, String pendingName) {
        // Lists names for the client screen; position in the list is the slot index the client
        // sends back.
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cap.getSlots().size(); i++) {
            ImitationSnapshots.FormSlot slot = cap.getSlots().get(i);
            // An empty slot becomes an empty string so later entries keep their index.
            names.add(slot == null ? "" : displaySlotName(slot, "Saved"));
        }
        // Seen forms come after saved slots only in transform and replica modes; record mode lists
        // saved slots alone, matching commitRecordSelection's bound check.
        if (mode == OpenImitatorSlotsPacket.Mode.TRANSFORM || mode == OpenImitatorSlotsPacket.Mode.REPLICA) {
            for (ImitationSnapshots.FormSlot slot : cap.getSeenForms()) {
                names.add(displaySlotName(slot, "Seen"));
            }
        }
        ModNetwork.sendTo(new OpenImitatorSlotsPacket(mode, names, pendingId, pendingName), player);
    }

    private static void sendBorrowedReplicaSlotScreen(ServerPlayer player, ImitationLibraryCapability borrowedCap, String ownerName) {
        if (borrowedCap == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        // Borrowed entries are labelled with the owner's name, or "Memory" when it is blank.
        String source = ownerName == null || ownerName.isBlank() ? "Memory" : ownerName + "'s Memory";
        for (int i = 0; i < borrowedCap.getSlots().size(); i++) {
            ImitationSnapshots.FormSlot slot = borrowedCap.getSlots().get(i);
            names.add(slot == null ? "" : displaySlotName(slot, source));
        }
        for (ImitationSnapshots.FormSlot slot : borrowedCap.getSeenForms()) {
            names.add(displaySlotName(slot, source));
        }
        // Borrowed screens always use replica mode with no pending id.
        ModNetwork.sendTo(new OpenImitatorSlotsPacket(OpenImitatorSlotsPacket.Mode.REPLICA, names, -1L, ""), player);
    }

    private static String displaySlotName(ImitationSnapshots.FormSlot slot, String source) {
        if (slot == null) {
            return "";
        }
        // Precision is clamped for display: 0.874 shows "[Saved] Name [87%]", and 0.999 or above
        // shows "Perfect".
        int precision = (int) Math.round(clamp(slot.precision(), MIN_PRECISION, 1.0) * 100.0);
        String suffix = isPerfectForm(slot) ? " Perfect" : precision + "%";
        return "[" + source + "] " + slot.name() + " [" + suffix + "]";
    }

    /**
     * Copies only the recorded armor and offhand items into the current player.
     */
    private static void copyArmorOnly(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap) {
        if (snap.armor() == null) {
            return;
        }
        ListTag armorList = snap.armor();
        int armorSlots = Math.min(4, armorList.size());
        for (int i = 0; i < armorSlots; i++) {
            ItemStack copy = ItemStack.parseOptional(player.registryAccess(), armorList.getCompound(i));
            markTemp(copy, player.getUUID());
            player.getInventory().armor.set(i, copy);
        }
        if (armorList.size() > 4) {
            CompoundTag offWrap = armorList.getCompound(armorList.size() - 1);
            if (offWrap.contains("Offhand")) {
                ItemStack off = ItemStack.parseOptional(player.registryAccess(), offWrap.getCompound("Offhand"));
                markTemp(off, player.getUUID());
                player.getInventory().offhand.set(0, off);
            }
        }
    }

    private static void loadTemporaryInventory(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap, ImitationLibraryCapability.ActiveTransformation active) {
        if (snap.inventory() == null) {
            return;
        }
        // Clears first so loaded contents fully replace whatever the inventory held;
        // startTransform required it empty.
        player.getInventory().clearContent();
        player.getInventory().load(snap.inventory());
        UUID owner = player.getUUID();
        // Every loaded stack in main, armor and offhand is marked with the player's UUID so revert
        // purges can find it wherever it ends up.
        for (ItemStack stack : player.getInventory().items) {
            markTemp(stack, owner);
        }
        for (ItemStack stack : player.getInventory().armor) {
            markTemp(stack, owner);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            markTemp(stack, owner);
        }
        // Records that a copied inventory was loaded for this form.
        active.usingTempInventory = true;
    }

    /**
     * Removes the active imitation form and restores the player's original state and leftover transformed items.
     */
    public static void forceRevert(ServerPlayer player, boolean logout) {
        // Returns quietly when no form is active, so callers may revert unconditionally, as
        // startTransform does.
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        if (active != null) {
            boolean wasPlayerDisguise = active.playerDisguise;
            // Cleared first so the capability reports no form while the rest of revert runs; the
            // local active record still holds every saved value used below.
            cap.clearActive();
            applyHiddenState(player, active, false);
            // Invisibility is removed unless the player had the effect before transforming.
            if (!active.hadInvisibilityEffect) {
                player.removeEffect(MobEffects.INVISIBILITY);
            }
            player.removeTag("troverhaul_imitation_friendly");

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
            // Only skills tracked in temporarySkills are forgotten; skills the player already knew
            // were never tracked.
            for (ResourceLocation id : active.temporarySkills) {
                ManasSkill skill = registry.get(id);
                if (skill != null) {
                    storage.forgetSkill(id, Component.empty());
                }
            }
            storage.markDirty();
            // Baseline restore comes after skill removal and before the team and profile steps.
            active.baseline.restore(player);
            restoreOverriddenTeam(player, active);
            // Player forms always purge temporary items; other forms only purge when
            // temporary items or placed blocks are actually found.
            if (active.formSlot != null && active.formSlot.snapshot().isPlayerForm()) {
                purgeTempItems(player, active, false);
            } else {
                purgeTempItems(player, active, true);
            }
            if (active.profileBackup != null) {
                restoreProfile(player, active.profileBackup);
            }
            IdentityOverlay.clearDisguise(player);
            // The tab entry is rebroadcast only for player disguises and not on logout.
            if (wasPlayerDisguise && !logout) {
                IdentityOverlay.broadcastJoin(player, player.getGameProfile().getName());
            }
            int tempSkillCount = active.temporarySkills.size();
            player.sendSystemMessage(Component.literal("Reverted to your own form. Temporary skills stripped away (" + tempSkillCount + "). Temporary items removed.").withStyle(ChatFormatting.GREEN));
            // Queues this owner so copies held elsewhere can still be purged later by
            // applyDeferredTempCleanupForPlayer.
            DEFERRED_OWNER_PURGES.add(player.getUUID());
            ImitatorEvents.clearChestVirus(player.getUUID());
            // A broadcast with no type and no NBT tells every client the disguise has ended, with
            // the player's own eye height for the camera.
            syncDisguise(player, null, false, null, null, null, null, null, player.getEyeHeight());
        }
    }

    public static void handleDimensionChange(ServerPlayer player) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        // Only a form still molding is reverted on dimension change; a finished form carries over.
        if (active != null && active.transformingSequence) {
            forceRevert(player, false);
        }
    }

    /**
     * Commits a pending recording to a preset imitation slot.
     */
    public static void commitRecordSelection(ServerPlayer player, long pendingId, int slotIndex) {
        if (getImitationSkill(player).isEmpty()) {
            player.sendSystemMessage(Component.literal("You no longer possess Imitator.").withStyle(ChatFormatting.RED));
            return;
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        ImitationSnapshots.FormSlot pending = cap.getPendingRecord();
        if (pending == null) {
            player.sendSystemMessage(Component.literal("No pending recording.").withStyle(ChatFormatting.RED));
            return;
        }
        // The id must equal the pending record's game time; a mismatch means the screen belonged
        // to an older recording.
        if (pending.recordedGameTime() != pendingId) {
            player.sendSystemMessage(Component.literal("That recording selection has expired.").withStyle(ChatFormatting.RED));
            return;
        }
        // Only saved slot indices are accepted, never seen-form positions.
        if (slotIndex < 0 || slotIndex >= cap.getSlots().size()) {
            player.sendSystemMessage(Component.literal("That imitation slot is invalid.").withStyle(ChatFormatting.RED));
            return;
        }
        cap.setSlot(slotIndex, pending);
        cap.clearPending();
        ImitationLibraryCapability.syncPersistent(player);
        int precision = (int) Math.round(pending.precision() * 100.0);
        player.sendSystemMessage(Component.literal("Recorded form saved to slot " + (slotIndex + 1) + " with " + precision + "% precision.").withStyle(ChatFormatting.GREEN));
        // Mastery is added before the mastered check, so the point that completes mastery also
        // triggers skill copying; cooldown is 14 when mastered, else 20.
        getImitationSkill(player).ifPresent(inst -> {
            inst.addMasteryPoint(player);
            if (inst.isMastered(player)) {
                copyMasteredRecordSkills(player, pending.snapshot());
            }
            inst.setCoolDown(inst.isMastered(player) ? 14 : 20, 0);
        });
    }

    private static void copyMasteredRecordSkills(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap) {
        if (player == null || snap == null) {
            return;
        }
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
        Set<ResourceLocation> seenSkillIds = new LinkedHashSet<>();
        List<String> copiedNames = new ArrayList<>();
        int alreadyKnown = 0;
        int eligible = 0;
        // Ids are deduplicated, and only skills passing isMasteredRecordingSkill count as
        // eligible.
        for (ResourceLocation id : snap.skills()) {
            if (id == null || !seenSkillIds.add(id)) {
                continue;
            }
            ManasSkill skill = registry.get(id);
            if (!(skill instanceof Skill tensuraSkill) || !ImitatorSkill.isMasteredRecordingSkill(tensuraSkill)) {
                continue;
            }
            eligible++;
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                alreadyKnown++;
                continue;
            }
            // Permanently learned, not tracked as temporary, so revert does not remove them.
            if (SkillHelper.learnSkill(player, skill, -2)) {
                copiedNames.add(displaySkillName(skill, id));
            }
        }
        if (!copiedNames.isEmpty()) {
            player.sendSystemMessage(Component.literal("Imitator copied " + copiedNames.size() + " skills: " + summarizeNames(copiedNames) + ".").withStyle(ChatFormatting.AQUA));
        } else if (eligible > 0 && alreadyKnown == eligible) {
            player.sendSystemMessage(Component.literal("Imitator found no new resistance, intrinsic, or common skills to copy.").withStyle(ChatFormatting.GRAY));
        }
    }

    private static String displaySkillName(ManasSkill skill, ResourceLocation fallbackId) {
        if (skill != null) {
            // Falls back to the id string when the skill has no readable name.
            String name = skill.getName().getString();
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return fallbackId == null ? "Unknown Skill" : fallbackId.toString();
    }

    private static String summarizeNames(List<String> names) {
        // Lists at most five names: seven names show the first five then ", and 2 more".
        int shown = Math.min(5, names.size());
        String summary = String.join(", ", names.subList(0, shown));
        int remaining = names.size() - shown;
        if (remaining > 0) {
            summary = summary + ", and " + remaining + " more";
        }
        return summary;
    }

    /**
     * Commits the current pending record to the chosen slot.
     */
    public static void commitPendingRecord(ServerPlayer player, int slot) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        // Passes the pending record's own time as the id, so the staleness check always passes.
        ImitationSnapshots.FormSlot pending = cap == null ? null : cap.getPendingRecord();
        if (pending != null) {
            commitRecordSelection(player, pending.recordedGameTime(), slot);
        }
    }

    /**
     * Starts a transformation into the chosen slot.
     */
    public static void beginTransformFromMenu(ServerPlayer player, int slot) {
        beginTransformFromSelection(player, slot);
    }

    public static boolean isTransformingOrTransformed(ImitationLibraryCapability cap) {
        return cap.getActive() != null;
    }

    private static void applyHiddenState(ServerPlayer player, ImitationLibraryCapability.ActiveTransformation active, boolean hide) {
        // Three modes: hide sets all flags on; no record clears all flags; otherwise the saved
        // pre-form flags come back.
        if (hide) {
            player.setInvisible(true);
            player.setInvulnerable(true);
            player.noPhysics = true;
            player.setSilent(true);
            player.setNoGravity(true);
            return;
        }
        if (active == null) {
            player.setInvisible(false);
            player.setInvulnerable(false);
            player.noPhysics = false;
            player.setSilent(false);
            player.setNoGravity(false);
            return;
        }
        player.setInvisible(active.wasInvisible);
        player.setInvulnerable(active.wasInvulnerable);
        player.noPhysics = active.wasNoPhysics;
        player.setSilent(active.wasSilent);
        player.setNoGravity(active.wasNoGravity);
    }

    private static boolean isInventoryEmpty(Player player) {
        // Main inventory, armor and offhand must all be empty.
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        for (ItemStack stack : player.getInventory().armor) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static void drainMagicule(ServerPlayer player, double amount, Runnable onFail) {
        if (TroverhaulSkillHelper.outOfMagicule(player, amount)) {
            onFail.run();
        }
    }

    private static boolean tryDrainMagicule(ServerPlayer player, double amount) {
        // Succeeds when outOfMagicule reports false; callers stop on false.
        return !TroverhaulSkillHelper.outOfMagicule(player, amount);
    }

    private static Optional<ManasSkillInstance> getImitationSkill(ServerPlayer player) {
        if (player == null) {
            return Optional.empty();
        }
        // Empty when the Imitator registry holder is absent or the player's skill storage lacks
        // the skill.
        return SkillRegistry.IMITATOR.flatMap(holder -> SkillAPI.getSkillsFrom(player).getSkill(holder.get()));
    }

    private static boolean isMastered(ServerPlayer player) {
        return getImitationSkill(player).map(inst -> inst.isMastered(player)).orElse(false);
    }

    private static boolean isImpersonatedTargetOnline(ServerPlayer player, ImitationSnapshots.ImitationFormSnapshot snap) {
        // True only for a player form whose target UUID is on the server's player list now.
        if (player == null || player.server == null || snap == null || !snap.isPlayerForm() || snap.targetUuid() == null) {
            return false;
        }
        return player.server.getPlayerList().getPlayer(snap.targetUuid()) != null;
    }

    private static ItemStack purgeTemp(ItemStack in, UUID owner) {
        if (in.isEmpty()) {
            return in;
        }
        CompoundTag tag = getCustomData(in);
        if (tag != null && isTempItemOwnedBy(tag, owner)) {
            return ItemStack.EMPTY;
        }
        return in;
    }

    private static void markTemp(ItemStack stack, UUID owner) {
        if (stack.isEmpty() || owner == null) {
            return;
        }
        // getCustomData returns a copy, so the tag must be written back with setCustomData; an
        // earlier owner UUID is overwritten.
        CompoundTag tag = getCustomData(stack);
        if (tag == null) {
            tag = new CompoundTag();
        }
        tag.putUUID(TEMP_ITEM_TAG, owner);
        setCustomData(stack, tag);
    }

    public static void markTempItem(ItemStack stack, UUID owner) {
        markTemp(stack, owner);
    }

    public static void markTempItemForOwners(ItemStack stack, Set<UUID> owners) {
        if (stack == null || stack.isEmpty() || owners == null || owners.isEmpty()) {
            return;
        }
        if (owners.size() == 1) {
            markTemp(stack, owners.iterator().next());
        }
    }

    public static void applyDeferredTempCleanupForPlayer(ServerPlayer holder) {
        // Run for one holder: each queued owner's copies are removed from the holder's inventory,
        // ender chest and spatial storages.
        if (holder == null || DEFERRED_OWNER_PURGES.isEmpty()) {
            return;
        }
        // Iterates a copy so the set can change during the loop.
        for (UUID owner : new ArrayList<>(DEFERRED_OWNER_PURGES)) {
            int removedInv = purgeTempItemsFromInventoryCount(holder, owner);
            if (removedInv > 0) {
                holder.sendSystemMessage(Component.literal("Temporary items removed: " + removedInv + "."));
            }
            purgeTempItemsFromContainer(holder.getEnderChestInventory(), owner);
            purgeTempItemsFromPlayerSpatialStorages(holder, owner);
        }
    }

    public static boolean isTempItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = getCustomData(stack);
        // Matches either an owner UUID or a boolean flag under the same key; the ownership checks
        // accept only the UUID form.
        return tag != null && (tag.hasUUID(TEMP_ITEM_TAG) || tag.getBoolean(TEMP_ITEM_TAG));
    }

    public static boolean isTempItemOwnedBy(ItemStack stack, UUID owner) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return isTempItemOwnedBy(getCustomData(stack), owner);
    }

    private static CompoundTag getCustomData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Returns a copy of the item's custom data, or null for empty stacks and stacks without
        // it.
        return data == null ? null : data.copyTag();
    }

    private static void setCustomData(ItemStack stack, CompoundTag tag) {
        if (stack == null || stack.isEmpty() || tag == null) {
            return;
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void recordTempBlockPlacement(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState placed) {
        if (player == null || level == null || pos == null || placed == null) {
            return;
        }
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            return;
        }
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        if (active == null) {
            return;
        }
        // Only while a form is active; positions are stored per dimension as packed longs, and a
        // later placement at the same spot replaces the recorded state.
        active.tempPlacedBlocks
                .computeIfAbsent(level.dimension(), key -> new HashMap<>())
                .put(pos.asLong(), placed);
    }

    private static boolean isTempItemOwnedBy(CompoundTag tag, UUID owner) {
        if (tag == null || owner == null) {
            return false;
        }
        if (tag.hasUUID(TEMP_ITEM_TAG)) {
            return owner.equals(tag.getUUID(TEMP_ITEM_TAG));
        }
        return false;
    }

    private static void purgeTempItems(ServerPlayer player, ImitationLibraryCapability.ActiveTransformation active, boolean requirePresence) {
        if (player == null || active == null) {
            return;
        }
        UUID owner = player.getUUID();
        // The cheap checks come first: own inventory and recorded placements.
        boolean hasInventory = hasTempItemsInInventory(player, owner);
        boolean hasPlaced = !active.tempPlacedBlocks.isEmpty();
        // When presence is required and neither was found, the world, other players and loaded
        // containers are scanned; if all are clean the purge is skipped entirely.
        if (requirePresence && !hasInventory && !hasPlaced) {
            boolean hasWorld = hasTempItemsInWorld(player, owner);
            boolean hasPlayers = hasTempItemsInPlayers(player, owner);
            boolean hasContainers = hasTempItemsInContainers(player, owner);
            if (!hasWorld && !hasPlayers && !hasContainers) {
                return;
            }
        }
        // Removal order: own inventory, other players, containers marked by ImitatorEvents, loaded
        // containers, spatial storages, dropped items, then placed blocks.
        purgeTempItemsFromInventory(player, owner);
        purgeTempItemsFromPlayers(player, owner);
        purgeTempItemsFromMarkedContainers(player, owner);
        purgeTempItemsFromContainers(player, owner);
        purgeTempItemsFromSpatialStorages(player, owner);
        purgeWorldTempItems(player, owner);
        purgeTempPlacedBlocks(player, active);
    }

    private static boolean purgeTempItemsFromMarkedContainers(ServerPlayer source, UUID owner) {
        if (source == null || owner == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        if (server == null) {
            return false;
        }
        // Marked containers are read from ImitatorEvents; levels that are not present are skipped.
        Map<ResourceKey<Level>, Set<Long>> marked = ImitatorEvents.snapshotMarkedContainers(owner);
        if (marked.isEmpty()) {
            return false;
        }
        boolean removed = false;
        for (Map.Entry<ResourceKey<Level>, Set<Long>> dimEntry : marked.entrySet()) {
            ServerLevel level = server.getLevel(dimEntry.getKey());
            if (level == null) {
                continue;
            }
            for (Long packed : dimEntry.getValue()) {
                if (packed == null) {
                    continue;
                }
                BlockPos pos = BlockPos.of(packed);
                BlockEntity be = level.getBlockEntity(pos);
                if (purgeTempItemsFromBlockEntity(be, owner)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    private static void purgeTempItemsFromSpatialStorages(ServerPlayer player, UUID owner) {
        if (player == null || owner == null) {
            return;
        }
        // Sweeps the spatial storages of every online player, not just the reverting one.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer holder : server.getPlayerList().getPlayers()) {
            purgeTempItemsFromPlayerSpatialStorages(holder, owner);
        }
    }

    private static boolean purgeTempItemsFromPlayerSpatialStorages(ServerPlayer holder, UUID owner) {
        if (holder == null || owner == null) {
            return false;
        }
        SkillStorage holderStorage = SkillAPI.getSkillsFrom(holder);
        if (holderStorage == null) {
            return false;
        }
        boolean removedAny = false;
        for (ManasSkillInstance instance : holderStorage.getLearnedSkills()) {
            if (!(instance.getSkill() instanceof ISpatialStorage spatial)) {
                continue;
            }
            // Any exception from one storage skips only that skill, so the rest are still swept.
            try {
                SpatialStorageContainer container = spatial.getSpatialStorage(instance, holder.registryAccess());
                if (container == null || container.getContainerSize() <= 0) {
                    continue;
                }
                boolean removed = false;
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (isTempItemOwnedBy(stack, owner)) {
                        container.setItem(i, ItemStack.EMPTY);
                        removed = true;
                    }
                }
                // Changed containers are marked and saved back through the skill so the removal
                // persists.
                if (removed) {
                    container.setChanged();
                    spatial.saveContainer(instance, holder, container);
                    removedAny = true;
                }
            } catch (Exception ignored) {
            }
        }
        return removedAny;
    }

    private static boolean hasTempItemsInInventory(ServerPlayer player, UUID owner) {
        if (player == null || owner == null) {
            return false;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (isTempItemOwnedBy(stack, owner)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().armor) {
            if (isTempItemOwnedBy(stack, owner)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isTempItemOwnedBy(stack, owner)) {
                return true;
            }
        }
        return false;
    }

    private static boolean purgeTempItemsFromInventory(Player player, UUID owner) {
        return purgeTempItemsFromInventoryCount(player, owner) > 0;
    }

    /**
     * Counts removed items, not slots: a stack of 16 adds 16.
     */
    private static int purgeTempItemsFromInventoryCount(Player player, UUID owner) {
        if (player == null || owner == null) {
            return 0;
        }
        int removedCount = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (isTempItemOwnedBy(stack, owner)) {
                removedCount += stack.getCount();
                inv.items.set(i, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < inv.armor.size(); i++) {
            ItemStack stack = inv.armor.get(i);
            if (isTempItemOwnedBy(stack, owner)) {
                removedCount += stack.getCount();
                inv.armor.set(i, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < inv.offhand.size(); i++) {
            ItemStack stack = inv.offhand.get(i);
            if (isTempItemOwnedBy(stack, owner)) {
                removedCount += stack.getCount();
                inv.offhand.set(i, ItemStack.EMPTY);
            }
        }
        if (removedCount > 0) {
            inv.setChanged();
        }
        return removedCount;
    }

    private static boolean purgeTempItemsFromPlayers(ServerPlayer source, UUID owner) {
        if (source == null || owner == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        if (server == null) {
            return false;
        }
        boolean removed = false;
        // Each online player with removed items is told how many; their ender chests are swept
        // too.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            int removedInv = purgeTempItemsFromInventoryCount(other, owner);
            if (removedInv > 0) {
                removed = true;
                other.sendSystemMessage(Component.literal("Temporary items removed: " + removedInv + "."));
            }
            Container ender = other.getEnderChestInventory();
            if (purgeTempItemsFromContainer(ender, owner)) {
                removed = true;
            }
        }
        return removed;
    }

    private static boolean hasTempItemsInPlayers(ServerPlayer source, UUID owner) {
        if (source == null || owner == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        if (server == null) {
            return false;
        }
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (hasTempItemsInInventory(other, owner)) {
                return true;
            }
            if (hasTempItemsInContainer(other.getEnderChestInventory(), owner)) {
                return true;
            }
        }
        return false;
    }

    private static boolean purgeTempItemsFromContainers(ServerPlayer source, UUID owner) {
        if (source == null || owner == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        if (server == null) {
            return false;
        }
        boolean removed = false;
        for (ServerLevel level : server.getAllLevels()) {
            // Only block entities in currently loaded chunks near players are visited.
            for (BlockEntity blockEntity : getLoadedBlockEntities(level)) {
                if (purgeTempItemsFromBlockEntity(blockEntity, owner)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    private static boolean hasTempItemsInContainers(ServerPlayer source, UUID owner) {
        if (source == null || owner == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        if (server == null) {
            return false;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (BlockEntity blockEntity : getLoadedBlockEntities(level)) {
                if (hasTempItemsInBlockEntity(blockEntity, owner)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean purgeTempItemsFromBlockEntity(BlockEntity blockEntity, UUID owner) {
        if (blockEntity == null || owner == null) {
            return false;
        }
        boolean removed = false;
        // A block entity can be both a Container and expose a capability handler, so both are
        // swept.
        if (blockEntity instanceof Container container && purgeTempItemsFromContainer(container, owner)) {
            blockEntity.setChanged();
            removed = true;
        }
        IItemHandler cap = getBlockItemHandler(blockEntity);
        if (cap != null && purgeTempItemsFromItemHandler(cap, owner)) {
            blockEntity.setChanged();
            removed = true;
        }
        return removed;
    }

    private static boolean hasTempItemsInBlockEntity(BlockEntity blockEntity, UUID owner) {
        if (blockEntity == null || owner == null) {
            return false;
        }
        if (blockEntity instanceof Container container && hasTempItemsInContainer(container, owner)) {
            return true;
        }
        IItemHandler cap = getBlockItemHandler(blockEntity);
        return cap != null && hasTempItemsInItemHandler(cap, owner);
    }

    private static boolean purgeTempItemsFromContainer(Container container, UUID owner) {
        if (container == null || owner == null) {
            return false;
        }
        boolean removed = false;
        int size = container.getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = container.getItem(i);
            if (isTempItemOwnedBy(stack, owner)) {
                container.setItem(i, ItemStack.EMPTY);
                removed = true;
            }
        }
        if (removed) {
            container.setChanged();
        }
        return removed;
    }

    private static boolean hasTempItemsInContainer(Container container, UUID owner) {
        if (container == null || owner == null) {
            return false;
        }
        int size = container.getContainerSize();
        for (int i = 0; i < size; i++) {
            if (isTempItemOwnedBy(container.getItem(i), owner)) {
                return true;
            }
        }
        return false;
    }

    private static boolean purgeTempItemsFromItemHandler(IItemHandler handler, UUID owner) {
        if (handler == null || owner == null) {
            return false;
        }
        boolean removed = false;
        int slots = handler.getSlots();
        // Modifiable handlers have the slot set to empty directly; others extract the full stack
        // count.
        if (handler instanceof IItemHandlerModifiable mod) {
            for (int i = 0; i < slots; i++) {
                ItemStack stack = mod.getStackInSlot(i);
                if (isTempItemOwnedBy(stack, owner)) {
                    mod.setStackInSlot(i, ItemStack.EMPTY);
                    removed = true;
                }
            }
        } else {
            for (int i = 0; i < slots; i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (isTempItemOwnedBy(stack, owner)) {
                    handler.extractItem(i, stack.getCount(), false);
                    removed = true;
                }
            }
        }
        return removed;
    }

    private static boolean hasTempItemsInItemHandler(IItemHandler handler, UUID owner) {
        if (handler == null || owner == null) {
            return false;
        }
        int slots = handler.getSlots();
        for (int i = 0; i < slots; i++) {
            if (isTempItemOwnedBy(handler.getStackInSlot(i), owner)) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<BlockEntity> getLoadedBlockEntities(ServerLevel level) {
        if (level == null) {
            return Collections.emptyList();
        }
        Set<Long> seenChunks = new HashSet<>();
        List<BlockEntity> out = new ArrayList<>();
        // Scans server view distance plus two chunks around each player, at least two: view
        // distance 10 gives radius 12, a 25 x 25 grid.
        int viewDistance = level.getServer() != null ? Math.max(2, level.getServer().getPlayerList().getViewDistance() + 2) : 12;
        for (ServerPlayer observer : level.players()) {
            ChunkPos center = observer.chunkPosition();
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    int cx = center.x + dx;
                    int cz = center.z + dz;
                    long packed = ChunkPos.asLong(cx, cz);
                    // Overlapping areas of nearby players are visited once.
                    if (!seenChunks.add(packed)) {
                        continue;
                    }
                    // getChunkNow returns only chunks already loaded, so unloaded chunks are
                    // skipped rather than loaded.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null) {
                        out.addAll(chunk.getBlockEntities().values());
                    }
                }
            }
        }
        return out;
    }

    private static void purgeTempPlacedBlocks(ServerPlayer player, ImitationLibraryCapability.ActiveTransformation active) {
        if (player == null || active == null) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        for (Map.Entry<ResourceKey<Level>, Map<Long, BlockState>> entry : active.tempPlacedBlocks.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) {
                continue;
            }
            for (Map.Entry<Long, BlockState> blockEntry : entry.getValue().entrySet()) {
                BlockPos pos = BlockPos.of(blockEntry.getKey());
                BlockState expected = blockEntry.getValue();
                if (expected == null) {
                    continue;
                }
                BlockState current = level.getBlockState(pos);
                // A recorded block is cleared only when the same block type still stands there;
                // anything replaced since is left alone.
                if (current.getBlock() == expected.getBlock()) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    private static boolean hasTempItemsInWorld(ServerPlayer player, UUID owner) {
        if (player == null || owner == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (hasTempItemsInWorld(level, owner)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTempItemsInWorld(ServerLevel level, UUID owner) {
        if (level == null || owner == null) {
            return false;
        }
        WorldBorder border = level.getWorldBorder();
        // The search box spans the world border horizontally and the full build height.
        AABB box = new AABB(border.getMinX(), level.getMinBuildHeight(), border.getMinZ(),
                border.getMaxX(), level.getMaxBuildHeight(), border.getMaxZ());
        return !level.getEntitiesOfClass(ItemEntity.class, box, entity -> isTempItemOwnedBy(getCustomData(entity.getItem()), owner)).isEmpty();
    }

    private static boolean purgeWorldTempItems(ServerPlayer player, UUID owner) {
        if (player == null || owner == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        boolean removed = false;
        for (ServerLevel level : server.getAllLevels()) {
            if (purgeWorldTempItems(level, owner)) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes dropped imitation copies owned by the given player within the level's world border.
     */
    private static boolean purgeWorldTempItems(ServerLevel level, UUID owner) {
        if (level == null || owner == null) {
            return false;
        }
        WorldBorder border = level.getWorldBorder();
        AABB box = new AABB(border.getMinX(), level.getMinBuildHeight(), border.getMinZ(),
                border.getMaxX(), level.getMaxBuildHeight(), border.getMaxZ());
        boolean removed = false;
        // Dropped items carrying this owner's UUID are removed outright.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, entity -> isTempItemOwnedBy(getCustomData(entity.getItem()), owner))) {
            item.discard();
            removed = true;
        }
        return removed;
    }

    /**
     * Broadcasts the current disguise metadata to every player in the server.
     */
    private static void syncDisguise(ServerPlayer player, ResourceLocation disguiseType, boolean playerDisguise, CompoundTag disguiseNbt, CompoundTag appraisalTag, byte[] skinBytes, byte[] capeBytes, String skinModel, double cameraHeight) {
        SyncImitatorDisguisePacket packet = new SyncImitatorDisguisePacket(player.getUUID(), disguiseType, playerDisguise, disguiseNbt, appraisalTag, skinBytes, capeBytes, skinModel, cameraHeight);
        // With no server the packet goes only to the player; otherwise to every online player.
        if (player.server == null) {
            ModNetwork.sendTo(packet, player);
            return;
        }
        for (ServerPlayer watcher : player.server.getPlayerList().getPlayers()) {
            ModNetwork.sendTo(packet, watcher);
        }
    }

    private static CompoundTag ensureDisguiseNbt(ImitationSnapshots.ImitationFormSnapshot snap) {
        CompoundTag fromSnapshot = snap.entityData();
        if (fromSnapshot != null) {
            // Works on a copy so the snapshot's NBT is unchanged; the type id is added when
            // missing.
            return sanitizeDisguiseNbt(addIdIfMissing(fromSnapshot.copy(), snap.entityType()));
        }
        CompoundTag tag = new CompoundTag();
        if (snap.entityType() != null) {
            tag.putString("id", snap.entityType().toString());
        }
        return sanitizeDisguiseNbt(tag);
    }

    private static CompoundTag sanitizeDisguiseNbt(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        // Removes pose, sleeping, sitting and elytra-flight keys so the broadcast disguise does
        // not carry those recorded states.
        tag.remove("Pose");
        tag.remove("ForcedPose");
        tag.remove("SleepingX");
        tag.remove("SleepingY");
        tag.remove("SleepingZ");
        tag.remove("Sleeping");
        tag.remove("InSittingPose");
        tag.remove("Sitting");
        tag.remove("FallFlying");
        tag.remove("FallFlyingTicks");
        return tag;
    }

    private static CompoundTag buildPlayerDisguiseNbt(ImitationSnapshots.ImitationFormSnapshot snap) {
        CompoundTag tag = new CompoundTag();
        CompoundTag profileTag = snap.profileTag() == null ? null : snap.profileTag().copy();
        if (profileTag != null) {
            tag.put("Profile", profileTag);
        }
        if (snap.displayName() != null && !snap.displayName().isBlank()) {
            tag.putString("DisplayName", snap.displayName());
        }
        if (snap.targetUuid() != null) {
            tag.putUUID("TargetUUID", snap.targetUuid());
        }
        // Returns null when the snapshot has no profile, name or target UUID.
        return tag.isEmpty() ? null : tag;
    }

    private static CompoundTag profileToTag(GameProfile profile) {
        CompoundTag tag = new CompoundTag();
        // A null name is stored as empty; each property keeps its map key, name, value and
        // optional signature.
        tag.putString("Name", profile.getName() == null ? "" : profile.getName());
        if (profile.getId() != null) {
            tag.putUUID("UUID", profile.getId());
        }
        ListTag props = new ListTag();
        profile.getProperties().entries().forEach(entry -> {
            String k = entry.getKey();
            Property p = entry.getValue();
            CompoundTag pt = new CompoundTag();
            pt.putString("Key", k);
            pt.putString("Name", p.name());
            pt.putString("Value", p.value());
            if (p.signature() != null) {
                pt.putString("Signature", p.signature());
            }
            props.add(pt);
        });
        tag.put("Props", props);
        return tag;
    }

    private static boolean hasTextures(GameProfile profile) {
        if (profile == null) {
            return false;
        }
        Collection<Property> props = profile.getProperties().get("textures");
        return props != null && !props.isEmpty();
    }

    private static boolean hasTextures(CompoundTag profileTag) {
        if (profileTag == null || !profileTag.contains("Props", Tag.TAG_LIST)) {
            return false;
        }
        ListTag list = profileTag.getList("Props", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            if ("textures".equals(p.getString("Key"))) {
                return true;
            }
        }
        return false;
    }

    private static void applyPropertiesFromTag(GameProfile profile, CompoundTag tag) {
        if (profile == null || tag == null) {
            return;
        }
        // Replaces all properties with those in the tag's Props list.
        PropertyMap props = profile.getProperties();
        props.clear();
        ListTag list = tag.getList("Props", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            String key = p.getString("Key");
            String name = p.getString("Name");
            String value = p.getString("Value");
            String sig = p.contains("Signature", Tag.TAG_STRING) ? p.getString("Signature") : null;
            props.put(key, new Property(name, value, sig));
        }
    }

    private static GameProfile profileFromTag(CompoundTag profileTag, GameProfile fallback) {
        if (profileTag == null) {
            return fallback;
        }
        // UUID and name come from the tag, else the fallback profile, and a null name becomes
        // empty.
        UUID id = profileTag.hasUUID("UUID") ? profileTag.getUUID("UUID") : (fallback == null ? null : fallback.getId());
        String name = profileTag.contains("Name", Tag.TAG_STRING) ? profileTag.getString("Name") : (fallback == null ? null : fallback.getName());
        GameProfile profile = new GameProfile(id, name == null ? "" : name);
        applyPropertiesFromTag(profile, profileTag);
        return profile;
    }

    private static String effectiveKey(Property p) {
        if (p == null) {
            return "";
        }
        // Normalises any capitalisation of "textures" to lowercase; other names are kept.
        return "textures".equalsIgnoreCase(p.name()) ? "textures" : p.name();
    }

    /**
     * Restores the player's pre-transformation profile after the disguise ends.
     */
    private static void restoreProfile(ServerPlayer player, CompoundTag backup) {
        if (backup == null) {
            return;
        }
        // Replaces the current properties with the backed-up ones, resends the player info, then
        // restores the tab name, using the live profile name when the backup's is empty.
        PropertyMap props = player.getGameProfile().getProperties();
        props.clear();
        ListTag list = backup.getList("Props", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            String key = p.getString("Key");
            String name = p.getString("Name");
            String value = p.getString("Value");
            String sig = p.contains("Signature", Tag.TAG_STRING) ? p.getString("Signature") : null;
            props.put(key, new Property(name, value, sig));
        }
        refreshPlayerInfo(player);
        String name = backup.getString("Name");
        updateTabListDisplay(player, Component.literal(name.isEmpty() ? player.getGameProfile().getName() : name));
    }

    private static CompoundTag addIdIfMissing(CompoundTag tag, ResourceLocation type) {
        if (tag == null) {
            return null;
        }
        // Adds the type id only when the tag has none and a type is known.
        if (!tag.contains("id") && type != null) {
            tag.putString("id", type.toString());
        }
        return tag;
    }

    private static void updateTabListDisplay(ServerPlayer player, Component display) {
        try {
            // The player-list update packet renders this server-side tab display name.
            ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, display, "tabListDisplayName");
        } catch (Exception exception) {
            Troverhaul.LOGGER.debug("Unable to update Imitator tab-list display for {}", player.getGameProfile().getName(), exception);
        }
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player);
        player.server.getPlayerList().broadcastAll(packet);
    }

    private static void refreshPlayerInfo(ServerPlayer player) {
        if (player.server == null) {
            return;
        }
        PlayerList list = player.server.getPlayerList();
        // Removing and then re-adding the entry makes every client rebuild the player info with
        // the current profile properties.
        list.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
        list.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
    }
}
