/*
 * Server-side handlers for the Looter skill, built around the per-player LooterCapability. A
 * lethal hit on a Looter user can be redirected to a backup darkness, kills by the user or by one
 * of their darkness entities are stored as snapshots in capability slots or a pending slot, and a
 * dying darkness clears its slot tracking and ends any swap it was part of. Clone, tick, login and
 * logout handlers keep swap state consistent and sync the capability to the client, and a sneak
 * interaction cycles a darkness's behavior. Several handlers share LivingDeathEvent: the
 * HIGHEST-priority death swap can cancel it, after which the HIGH-priority handlers, which do not
 * ask for cancelled events, do not run for that death.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.DarknessSnapshot;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSummonHelper;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSwapHelper;
import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.GAME)
public class LooterEvents {

    /**
     * Capability registration goes through the mod bus, so it needs its own subscriber class; the
     * outer class listens on the game bus.
     */
    @EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.MOD)
    public static class LooterCapabilityRegistration {
        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            event.registerEntity(LooterCapability.CAPABILITY, EntityType.PLAYER,
                    (entity, context) -> LooterCapability.provide(entity, context));
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Clones made without a death, such as returning from the End, get no copy here.
        if (!event.isWasDeath()) {
            return;
        }
        Player original = event.getOriginal();
        Player clone = event.getEntity();
        original.revive();

        LooterCapability oldCap = original.getCapability(LooterCapability.CAPABILITY);
        LooterCapability newCap = clone.getCapability(LooterCapability.CAPABILITY);
        if (oldCap == null || newCap == null) {
            return;
        }
        // Preserve persistent data, clear death-only state
        newCap.deserializeNBT(oldCap.serializeNBT());
        // The controlled darkness and summoned entity ids belong to the previous life, so they are
        // dropped after the full NBT round trip, and the result is then synced to the client.
        newCap.setControlledDarknessId(null);
        newCap.clearAllSummonedEntityIds();
        LooterCapability.syncPersistent(clone);
    }

    /**
     * Death swap: intercept a lethal death and redirect it to the backup darkness.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLooterDeathSwap(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (!(looter instanceof LooterSkill skill)) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        Optional<ManasSkillInstance> instOpt = storage.getSkill(looter);
        if (instOpt.isEmpty()) {
            return;
        }
        // Owning Looter is not enough; isInSlot on the skill must also accept the player before
        // any swap is tried.
        if (!skill.isInSlot(player)) {
            return;
        }

        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return;
        }

        ManasSkillInstance instance = instOpt.get();
        if (!LooterSwapHelper.canDeathSwap(player, instance, cap)) {
            return;
        }

        // Cost check for the backup swap
        if (TroverhaulSkillHelper.outOfMagicule(player, skill.getMagiculeCost(player, instance, 1))) {
            return;
        }

        // The death is cancelled only when the swap succeeds; if it fails, the player dies as
        // usual.
        if (LooterSwapHelper.swapWithBackup(player, instance, cap, true)) {
            event.setCanceled(true);
            // Health is reset to a quarter of maximum with a floor of 1: maximum 20 gives 5, and
            // maximum 2 gives 0.5, which is raised to 1. The 60-tick invulnerability lasts three
            // seconds at 20 ticks per second.
            player.setHealth(Math.max(1.0f, player.getMaxHealth() * 0.25f));
            player.invulnerableTime = 60;
            instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, player, 5), LooterSkill.MODE_SWAP);
        }
    }

    /**
     * Auto-captures the victim of a kill made by a Looter user or by one of their darknesses.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        // Simulation victims must not leave darkness behind.
        if (MirrorConvergenceProgress.isProtectedTrialEntity(victim)) {
            return;
        }

        // Resolve the actual killer
        LivingEntity killer = null;
        // A victim that killed itself has no killer, so no capture happens.
        if (event.getSource().getEntity() instanceof LivingEntity le && le != victim) {
            killer = le;
        }

        // Resolve the player behind the killing blow (may be via LooterDarknessEntity)
        ServerPlayer player = null;
        if (killer instanceof ServerPlayer directPlayer) {
            player = directPlayer;
        } else if (killer instanceof LooterDarknessEntity darknessKiller) {
            UUID ownerId = darknessKiller.getOwnerUUID();
            MinecraftServer server = darknessKiller.getServer();
            player = ownerId != null && server != null
                    ? server.getPlayerList().getPlayer(ownerId)
                    : null;
        }
        if (player == null) {
            return;
        }

        // Looter darkness dying should not trigger capture
        if (victim instanceof LooterDarknessEntity) {
            return;
        }

        ManasSkill looterSkill = SkillRegistry.getLooterSkill();
        if (looterSkill == null) {
            return;
        }
        var storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        var looterOpt = storage.getSkill(looterSkill);
        if (looterOpt.isEmpty()) {
            return;
        }
        if (!((LooterSkill) looterSkill).isInSlot(player)) {
            return;
        }

        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return;
        }
        ManasSkillInstance looterInstance = looterOpt.get();
        // Capture needs both the skill toggled on and auto-collect enabled in the capability.
        if (!looterInstance.isToggled()) {
            return;
        }
        if (!cap.isAutoCollect()) {
            return;
        }

        // Mastery decides the slot count used in storeCapturedDarkness.
        boolean mastered = looterInstance.isMastered(player);
        DarknessSnapshot.Data data = DarknessSnapshot.Data.fromEntity(victim);

        // Named-only filter. Applies regardless of auto/manual approval mode.
        // Filtered-out kills are silently ignored (no pending, no toast).
        if (cap.isNamedOnlyFilter() && !victim.hasCustomName()) {
            return;
        }

        if (cap.isManualApproval()) {
            // Park in the pending slot; the player decides later.
            cap.setPendingCapture(data);
            LooterCapability.syncPersistent(player);
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.looter.pending.captured",
                            data.getDisplayName()).withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }

        // Auto mode: persist immediately. Overwrite flag is false -> slots-occupied toast if full.
        if (storeCapturedDarkness(player, cap, data, mastered, false)) {
            for (int i = 0; i < 8; ++i) {
                looterInstance.addMasteryPoint(player);
            }
        }
    }

    /**
     * Persist {@code data} into a free (unlocked, empty) or overwriteable slot.
     * <p>If {@code allowOverwrite} is true and no free slot exists, the currently-selected slot
     * is overwritten, but any associated live summon is despawned first
     * so swap state stays consistent.
     */
    public static boolean storeCapturedDarkness(ServerPlayer player, LooterCapability cap,
                                                 DarknessSnapshot.Data data, boolean mastered,
                                                 boolean allowOverwrite) {
        // Slots at or beyond this count are never chosen, whatever the capability holds.
        int maxSlots = cap.getMaxSlots(mastered);
        int slot = -1;
        for (int i = 0; i < maxSlots; ++i) {
            // The first unlocked, empty slot in index order wins: with slot 0 locked, slot 1
            // filled and slot 2 empty, slot 2 is chosen.
            if (!cap.isSlotLocked(i) && (cap.getSlot(i).isEmpty() || cap.getSlot(i).orElse(null) == null)) {
                slot = i;
                break;
            }
        }
        // Overwriting is tried only when no free slot exists and the caller allows it. A selected
        // slot outside the range falls back to 0: with 3 slots, a selected value of 5 or -1
        // becomes 0.
        if (slot < 0 && allowOverwrite) {
            slot = cap.getSelectedSlot();
            if (slot < 0 || slot >= maxSlots) {
                slot = 0;
            }
            // The fallback scan takes the first unlocked slot without a live summon, even if it
            // already holds a snapshot, and that snapshot is then replaced.
            if (cap.isSlotLocked(slot) || LooterSummonHelper.hasLiveSummon(player, slot)) {
                // Try to find an unlocked slot with no live summon
                slot = -1;
                for (int i = 0; i < maxSlots; ++i) {
                    if (!cap.isSlotLocked(i) && !LooterSummonHelper.hasLiveSummon(player, i)) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot < 0) {
                // All unlocked slots have live summons
                player.displayClientMessage(
                        Component.translatable("troverhaul.skill.looter.slots_occupied")
                                .withStyle(ChatFormatting.GRAY), true);
                return false;
            }
            // The slot's summon is despawned before the snapshot is replaced, so no live darkness
            // stays tied to data that no longer exists.
            despawnSummonInSlot(player, cap, slot);
        }
        // Reached when no free slot exists and overwriting was not allowed.
        if (slot < 0) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.looter.slots_occupied")
                            .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        cap.setSlot(slot, data);
        // The slot now holds fresh data, so its summon tracking is reset before the sync.
        cap.clearSummonedEntityId(slot);
        LooterCapability.syncPersistent(player);
        return true;
    }

    /**
     * Backup death cleanup: if a LooterDarknessEntity (summoned by this player) dies,
     * return the player from swap mode if needed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDarknessDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        if (!(entity instanceof LooterDarknessEntity darkness)) {
            return;
        }
        // Without an owner there is nothing owner-specific to clean up.
        UUID ownerId = darkness.getOwnerUUID();
        // Without an owner, there is nothing owner-specific to clean up.
        if (ownerId == null) return;

        MinecraftServer server = entity.getServer();
        ServerPlayer owner = server != null ? server.getPlayerList().getPlayer(ownerId) : null;
        // If the owner is offline, this death leaves their capability untouched.
        if (owner == null) {
            return;
        }
        LooterCapability cap = LooterCapability.get(owner);
        if (cap == null) {
            return;
        }

        // Clean up summoned entity tracking
        int slotIndex = darkness.getSlotIndex();
        cap.clearSummonedEntityId(slotIndex);
        // Clear the backup pointer when the dying darkness is the backup.
        if (entity.getUUID().equals(cap.getBackupEntityId())) {
            cap.clearBackup();
        }
        // Syncing happens before the swap check, so the client sees the cleared tracking even if
        // no swap ends.
        LooterCapability.syncPersistent(owner);

        // If the controlled darkness is dying, end the swap
        if (entity.getUUID().equals(cap.getControlledDarknessId())) {
            ManasSkill looter = SkillRegistry.getLooterSkill();
            if (looter != null) {
                var storage = SkillAPI.getSkillsFrom(owner);
                if (storage != null) {
                    storage.getSkill(looter).ifPresent(inst ->
                            LooterSwapHelper.endSwap(owner, inst));
                }
            }
        }
    }

    /**
     * Catch player death while swap mode is active.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDeathWhileSwapped(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return;
        }
        UUID controlledId = cap.getControlledDarknessId();
        // Players who are not controlling a darkness are left alone here.
        if (controlledId == null) {
            return;
        }

        // The player died while controlling a darkness: kill the darkness
        // and end the swap so they don't stay stuck in swap mode.
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Every level is searched because the controlled darkness may be in another dimension; the
        // first living entity with the id is killed and the search stops.
        for (ServerLevel level : server.getAllLevels()) {
            var e = level.getEntity(controlledId);
            if (e instanceof LivingEntity living) {
                living.kill();
                break;
            }
        }

        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (looter != null) {
            var storage = SkillAPI.getSkillsFrom(player);
            if (storage != null) {
                storage.getSkill(looter).ifPresent(inst ->
                        LooterSwapHelper.endSwap(player, inst));
            }
        }
        // Synced after endSwap, so the client receives the state as it stands once the swap has
        // ended.
        LooterCapability.syncPersistent(player);
    }

    /**
     * Per-tick maintenance: validate swap state, periodically sync the capability.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        // Periodic capability sync: every 20 ticks (1 second).
        if (player.tickCount % 20 == 0) {
            LooterCapability.syncPersistent(player);
        }

        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (looter == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        // Swap state is validated on every tick for players who own the skill.
        storage.getSkill(looter).ifPresent(inst ->
                LooterSwapHelper.validateSwapState(player, inst));
    }

    /**
     * Login recovery: recover a swap that was interrupted.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (looter == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        // recoverInterruptedSwap runs on each login of a player who owns the skill.
        storage.getSkill(looter).ifPresent(inst ->
                LooterSwapHelper.recoverInterruptedSwap(player, inst));
    }

    /**
     * Logout cleanup: if player is in swap mode, end it and restore.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        // The capability is synced before endSwap runs.
        LooterCapability.syncPersistent(player);

        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (looter != null) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage != null) {
                storage.getSkill(looter).ifPresent(inst ->
                        LooterSwapHelper.endSwap(player, inst));
            }
        }
        // Invalidation comes last, after endSwap has had the capability available.
        LooterCapability.invalidate(player);
    }

    /**
     * Shift+Right-click a LooterDarknessEntity to cycle its behavior.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isShiftKeyDown()) {
            return;
        }
        net.minecraft.world.entity.Entity target = event.getTarget();
        if (!(target instanceof LooterDarknessEntity darkness)) {
            return;
        }
        // Only the darkness's owner can cycle it; other players' sneak interactions pass through
        // unchanged.
        if (!player.getUUID().equals(darkness.getOwnerUUID())) {
            return;
        }

        darkness.cycleBehavior();
        LooterDarknessEntity.Behavior b = darkness.getBehavior();
        // The lowercased enum constant name forms the last part of the translation key.
        String key = "troverhaul.skill.looter.behavior." + b.name().toLowerCase();
        player.sendSystemMessage(Component.translatable(key)
                .withStyle(ChatFormatting.DARK_AQUA));
        // Cancelling stops the normal interaction with the darkness from also running.
        event.setCanceled(true);
    }

    private static void despawnSummonInSlot(ServerPlayer owner, LooterCapability cap, int slot) {
        UUID summonId = cap.getSummonedEntityId(slot);
        // A slot with no summon id has nothing to despawn and needs no sync.
        if (summonId == null) {
            return;
        }
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(summonId);
            // Only a darkness owned by this player is despawned; any other entity found under the
            // id is left in place.
            if (entity instanceof LooterDarknessEntity darkness
                    && owner.getUUID().equals(darkness.getOwnerUUID())) {
                // If the player is currently controlling this summon, the swap ends before the
                // body is discarded.
                if (summonId.equals(cap.getControlledDarknessId())) {
                    ManasSkill looter = SkillRegistry.getLooterSkill();
                    if (looter != null) {
                        var storage = SkillAPI.getSkillsFrom(owner);
                        if (storage != null) {
                            storage.getSkill(looter).ifPresent(inst -> LooterSwapHelper.endSwap(owner, inst));
                        }
                    }
                }
                LooterSummonHelper.discardSummonInSlot(owner, cap, slot);
                break;
            }
        }
        // The id is cleared even when no matching entity was found, for example when it is not
        // loaded in any level, so the slot no longer points at a summon.
        cap.clearSummonedEntityId(slot);
        LooterCapability.syncPersistent(owner);
    }

}
