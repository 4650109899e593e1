/*
 * Server-side game-bus handlers that enforce the Imitator transformation rules. They carry the
 * imitation library across player cloning and tear down runtime state on logout, death and
 * dimension change. While a transformation is active they block tossing temp items, spawn eggs,
 * villager trading and crafting or smelting output, and they record temp block placements.
 * Throughout the file, "active" means the player's capability holds a non-null active
 * transformation. A shared map, keyed by each transformed player, records which players and which
 * container positions were reached through container use. It is filled on right-click and tick,
 * dropped on logout, death or when the transformation ends, and read out through
 * snapshotMarkedContainers.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.SyncImitatorDisguisePacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.GAME)
public class ImitatorEvents {

    /**
     * Keyed by the UUID of the transformed player who owns the entry. An entry is created by the
     * tick or right-click handler while that player is active, and removed on logout, death,
     * clearChestVirus, or the first tick after the transformation ends.
     */
    private static final Map<UUID, VirusState> IMITATOR_CHEST_VIRUS = new ConcurrentHashMap<>();

    /**
     * infectedPlayers always includes the owner, since both creation paths add it.
     * markedContainers groups packed block positions (BlockPos.asLong) by dimension so equal
     * coordinates in different levels stay distinct.
     */
    private static final class VirusState {
        final Set<UUID> infectedPlayers = ConcurrentHashMap.newKeySet();
        final Map<ResourceKey<Level>, Set<Long>> markedContainers = new ConcurrentHashMap<>();
    }

    // --- State Cleanup ---

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player clone = event.getEntity();
        // The original is revived before its capability is read; the library is then copied
        // wholesale through an NBT round trip.
        original.revive();
        ImitationLibraryCapability oldCap = original.getCapability(ImitationLibraryCapability.CAPABILITY);
        ImitationLibraryCapability newCap = clone.getCapability(ImitationLibraryCapability.CAPABILITY);

        if (oldCap != null && newCap != null) {
            newCap.deserializeNBT(oldCap.serializeNBT());
            // The active transformation never carries over to the new player instance
            newCap.clearActive();
            // The copied library is pushed to the client for the new player instance.
            ImitationLibraryCapability.syncPersistent(clone);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runtime state is cleared before forceRevert, and the capability is synced before it is
        // invalidated so the final sync still reads live data. Overlays for players disguised as
        // this one are handled separately by onPlayerLeave on the same event.
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        ImitatorRuntime.clearBorrowedReplicaMemory(player);
        ImitatorRuntime.discardTrainingReplicasOwnedBy(player);
        ImitatorRuntime.forceRevert(player, true);
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap != null) {
            cap.clearPending();
        }
        ImitationLibraryCapability.syncPersistent(player);
        ImitationLibraryCapability.invalidate(player);
        IMITATOR_CHEST_VIRUS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // After the runtime handles the move, the disguise is re-sent to the player's own client,
        // but only when there is a mob type or a player disguise to show. Pending state is cleared
        // whether or not a transformation is active.
        ImitatorRuntime.handleDimensionChange(player);
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap != null) {
            ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
            if (active != null && (active.disguiseType != null || active.playerDisguise)) {
                SyncImitatorDisguisePacket pkt = new SyncImitatorDisguisePacket(
                    player.getUUID(), active.disguiseType, active.playerDisguise, active.disguiseNbt,
                    ImitationSnapshots.AppraisalSnapshot.from(active.formSlot.snapshot()).save(),
                    active.formSlot.snapshot().skinImage(),
                    active.formSlot.snapshot().capeImage(),
                    active.formSlot.snapshot().skinModel(),
                    active.formSlot.snapshot().getCameraHeight());
                ModNetwork.sendTo(pkt, player);
            }
            cap.clearPending();
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Death ends the transformation the same way logout does, and drops this player's
        // infection map along with it.
        ImitatorRuntime.forceRevert(player, true);
        IMITATOR_CHEST_VIRUS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onReplicaDrops(LivingDropsEvent event) {
        // Training replicas leave neither items nor experience, so fighting them yields no loot.
        if (ImitatorRuntime.isTrainingReplica(event.getEntity())) {
            event.getDrops().clear(); // Zero-loss for training
        }
    }

    @SubscribeEvent
    public static void onReplicaExperience(LivingExperienceDropEvent event) {
        if (ImitatorRuntime.isTrainingReplica(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    // --- Item & Block Control ---

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Only temp items are held back, and only while the tossing player is transformed.
            if (hasActive(player) && ImitatorRuntime.isTempItem(event.getEntity().getItem())) {
                event.setCanceled(true); // Block tossing copies to the ground
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Fast-deny while the transformation sequence runs
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        // This denial runs before the menu-provider check, so during the transformation sequence
        // every block right-click is cancelled, not just container opens.
        if (cap != null && cap.getActive() != null && cap.getActive().transformingSequence) {
            event.setCanceled(true);
            return;
        }

        if (event.getLevel().isClientSide())
            return;
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // Only blocks that supply a menu (chests, furnaces and the like) take part in infection
        // tracking; the event itself is never cancelled past this point.
        MenuProvider provider = level.getBlockState(event.getPos()).getMenuProvider(level, event.getPos());
        if (provider == null)
            return;
        UUID actorId = player.getUUID();
        ResourceKey<Level> dim = level.dimension();
        long pos = event.getPos().asLong();
        // A transformed actor marks the container in their own entry. Then each other owner who is
        // online and still active checks the click: if that owner had marked this container, or
        // the actor was already infected by them, the actor joins their infected set and the
        // container joins their marks. Example: A, transformed, opens chest P, so P is marked for
        // A. B then opens P and becomes infected by A. B later opens chest Q, and Q is marked for
        // A too.
        if (hasActive(player)) {
            VirusState state = IMITATOR_CHEST_VIRUS.computeIfAbsent(actorId, k -> new VirusState());
            state.infectedPlayers.add(actorId);
            state.markedContainers.computeIfAbsent(dim, k -> ConcurrentHashMap.newKeySet()).add(pos);
        }
        for (Map.Entry<UUID, VirusState> entry : IMITATOR_CHEST_VIRUS.entrySet()) {
            UUID ownerId = entry.getKey();
            VirusState state = entry.getValue();
            if (ownerId.equals(actorId))
                continue;
            // Entries whose owner is offline or no longer transformed are skipped here and left
            // for the tick or logout handlers to remove.
            ServerPlayer owner = player.server.getPlayerList().getPlayer(ownerId);
            if (owner == null || !hasActive(owner))
                continue;
            Set<Long> marked = state.markedContainers.getOrDefault(dim, Collections.emptySet());
            boolean chestMarked = marked.contains(pos);
            boolean actorInfected = state.infectedPlayers.contains(actorId);
            if (!chestMarked && !actorInfected)
                continue;
            state.infectedPlayers.add(actorId);
            state.markedContainers.computeIfAbsent(dim, k -> ConcurrentHashMap.newKeySet()).add(pos);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (event.getItemStack().getItem() instanceof SpawnEggItem && hasActive(player)) {
                event.setCanceled(true);
                player.sendSystemMessage(Component.literal("Cannot use spawn eggs while impersonating."));
            }
        }
    }

    // --- Trading Restrictions ---

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Only AbstractVillager targets are checked, so interactions with other entities pass
        // through.
        if (!(event.getTarget() instanceof AbstractVillager))
            return;
        // Fast-deny during sequence
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap != null && cap.getActive() != null && cap.getActive().transformingSequence) {
            event.setCanceled(true);
            return;
        }

        // Any active transformation blocks trading; the sequence case above cancels without the
        // message.
        if (cap != null && cap.getActive() != null) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("Trading unavailable while impersonating."));
        }
    }

    // --- Temp Item Creation Control ---

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        // The crafted output stack is emptied rather than the event being cancelled.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (hasActive(player))
                event.getCrafting().setCount(0);
        }
    }

    @SubscribeEvent
    public static void onSmelt(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (hasActive(player))
                event.getSmelting().setCount(0);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!hasActive(player))
            return;

        // Only track placements made while holding a temp item owned by the player
        if (!ImitatorRuntime.isTempItemOwnedBy(player.getMainHandItem(), player.getUUID())
            && !ImitatorRuntime.isTempItemOwnedBy(player.getOffhandItem(), player.getUUID())) {
            return;
        }

        if (event.getLevel().isClientSide())
            return;
        if (event.getLevel() instanceof ServerLevel level) {
            BlockState placed = event.getPlacedBlock();
            ImitatorRuntime.recordTempBlockPlacement(player, level, event.getPos(), placed);
        }
    }

    @SubscribeEvent
    public static void onBlockMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!hasActive(player))
            return;

        if (!ImitatorRuntime.isTempItemOwnedBy(player.getMainHandItem(), player.getUUID())
            && !ImitatorRuntime.isTempItemOwnedBy(player.getOffhandItem(), player.getUUID())) {
            return;
        }

        if (event.getLevel().isClientSide())
            return;
        if (event.getLevel() instanceof ServerLevel level) {
            // For multi-place (beds, etc.), record the placed state at each replaced position
            for (BlockSnapshot snap : event.getReplacedBlockSnapshots()) {
                // The current block state at each replaced position is recorded, because the
                // snapshot holds what was there before the placement.
                BlockState placed = level.getBlockState(snap.getPos());
                ImitatorRuntime.recordTempBlockPlacement(player, level, snap.getPos(), placed);
            }
        }
    }

    // --- Tick Logic ---

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // Persistent library data is re-synced every 20 ticks, which is once per second at the
        // normal tick rate.
        if (player.tickCount % 20 == 0) {
            ImitationLibraryCapability.syncPersistent(player);
        }
        ImitatorRuntime.tickPlayer(player);
        UUID id = player.getUUID();
        // Keeps the player's own entry alive while they are transformed. Removing it as soon as
        // they are not discards every infection and mark that player owned.
        if (hasActive(player)) {
            VirusState state = IMITATOR_CHEST_VIRUS.computeIfAbsent(id, k -> new VirusState());
            state.infectedPlayers.add(id);
        } else {
            IMITATOR_CHEST_VIRUS.remove(id);
        }
    }

    // --- Mob Disguise ---

    @SubscribeEvent
    public static void onMobTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob))
            return;
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (!(newTarget instanceof ServerPlayer player))
            return;

        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null)
            return;
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
        if (active == null || active.transformingSequence)
            return;

        // Clearing the about-to-be-set target stops the mob from acquiring the player. Players
        // still in the transformation sequence are never shielded this way.
        if (ImitatorRuntime.shouldMobIgnoreDisguisedPlayer(mob, active.formSlot.snapshot())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    // --- Server -> Client Disguise Sync ---

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target))
            return;
        if (!(event.getEntity() instanceof ServerPlayer watcher))
            return;

        ImitationLibraryCapability cap = ImitationLibraryCapability.get(target);
        if (cap == null)
            return;
        ImitationLibraryCapability.ActiveTransformation active = cap.getActive();

        // Without an active transformation a clearing packet is sent instead
        if (active == null) {
            SyncImitatorDisguisePacket clear = new SyncImitatorDisguisePacket(
                target.getUUID(), null, false, null, null, null, null, null, target.getEyeHeight());
            ModNetwork.sendTo(clear, watcher);
        } else {
            // Unlike the dimension-change resend, any active transformation is sent here, even one
            // with no disguise type and no player disguise.
            SyncImitatorDisguisePacket pkt = new SyncImitatorDisguisePacket(
                target.getUUID(), active.disguiseType, active.playerDisguise, active.disguiseNbt,
                ImitationSnapshots.AppraisalSnapshot.from(active.formSlot.snapshot()).save(),
                active.formSlot.snapshot().skinImage(),
                active.formSlot.snapshot().capeImage(),
                active.formSlot.snapshot().skinModel(),
                active.formSlot.snapshot().getCameraHeight());
            ModNetwork.sendTo(pkt, watcher);
        }
    }

    // --- Player Online/Offline Handling ---

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer joined) {
            // Deferred temp-item cleanup runs before overlays are updated for anyone disguised as
            // the joining player.
            ImitatorRuntime.applyDeferredTempCleanupForPlayer(joined);
            handleImpersonatedPlayerStatusChange(joined, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer left) {
            handleImpersonatedPlayerStatusChange(left, false);
        }
    }

    /**
     * Visits every other online player whose active form is a player form targeting the subject's
     * UUID. When the subject comes online, the disguised player loses the offline tag and is
     * hidden from the tab list. When the subject leaves, they get an offline tag carrying the
     * form's display name and are shown in the tab list.
     */
    private static void handleImpersonatedPlayerStatusChange(ServerPlayer subject, boolean online) {
        MinecraftServer server = subject.getServer();
        if (server == null)
            return;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == subject)
                continue;
            ImitationLibraryCapability cap = ImitationLibraryCapability.get(other);
            if (cap == null)
                continue;
            ImitationLibraryCapability.ActiveTransformation active = cap.getActive();
            if (active == null)
                continue;
            ImitationSnapshots.ImitationFormSnapshot snap = active.formSlot.snapshot();
            if (!snap.isPlayerForm())
                continue;
            if (snap.targetUuid() == null || !snap.targetUuid().equals(subject.getUUID()))
                continue;
            if (online) {
                IdentityOverlay.clearOfflineTag(other);
                IdentityOverlay.hideFromTab(other);
            } else {
                IdentityOverlay.applyOfflineTag(other, snap.displayName());
                IdentityOverlay.showInTab(other);
            }
        }
    }

    /**
     * Returns true only when the capability exists and has a non-null active transformation.
     */
    private static boolean hasActive(ServerPlayer player) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        return cap != null && cap.getActive() != null;
    }

    /**
     * Collects the owners who are online, still active, and have infected this player. The
     * player's own UUID is added if they are active themselves, whether or not they have an entry.
     */
    private static Set<UUID> getInfectionOwners(ServerPlayer player) {
        Set<UUID> owners = new HashSet<>();
        UUID actor = player.getUUID();
        for (Map.Entry<UUID, VirusState> entry : IMITATOR_CHEST_VIRUS.entrySet()) {
            UUID ownerId = entry.getKey();
            VirusState state = entry.getValue();
            ServerPlayer owner = player.server.getPlayerList().getPlayer(ownerId);
            if (owner == null || !hasActive(owner))
                continue;
            if (!state.infectedPlayers.contains(actor))
                continue;
            owners.add(ownerId);
        }
        if (hasActive(player))
            owners.add(actor);
        return owners;
    }

    /**
     * A null UUID is ignored; otherwise the owner's entire entry, infected players and marks
     * alike, is discarded.
     */
    public static void clearChestVirus(UUID ownerId) {
        if (ownerId == null)
            return;
        IMITATOR_CHEST_VIRUS.remove(ownerId);
    }

    /**
     * Returns an immutable empty map for a null owner, a missing entry or no marks. Otherwise it
     * returns a new map with a fresh set per dimension, so callers can change the result without
     * touching the shared state and are not affected by later updates.
     */
    public static Map<ResourceKey<Level>, Set<Long>> snapshotMarkedContainers(UUID ownerId) {
        if (ownerId == null)
            return Collections.emptyMap();
        VirusState state = IMITATOR_CHEST_VIRUS.get(ownerId);
        if (state == null || state.markedContainers.isEmpty())
            return Collections.emptyMap();
        Map<ResourceKey<Level>, Set<Long>> copy = new HashMap<>();
        for (Map.Entry<ResourceKey<Level>, Set<Long>> entry : state.markedContainers.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }
}
