/*
 * Server-side swap logic for the looter skill: it binds a backup target (a live summoned darkness
 * or a saved position), exchanges the player's place with that target, and ends remote control of
 * a darkness. All persistent state lives in LooterCapability, and every path that changes it calls
 * syncPersistent afterwards. swapWithBackup is the dispatcher: it binds instead of swapping when
 * nothing is bound, prefers a living backup entity, and falls back to the saved location when that
 * entity is gone. Both swap paths check dimension permission and level availability before moving
 * anything, then share one teleport routine and SwapPoint snapshots.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.looter;

import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * 分身替换逻辑：绑定防抖对象、与防抖对象（分身或位置）互换、结束远程控制的统一入口。
 */
public final class LooterSwapHelper {

    private LooterSwapHelper() {}

    // =========================================================
    // 常量
    // =========================================================

    /** 标记远程控制期间临时授予的暗影技能 */
    private static final String TAG_TEMPORARY_DARKNESS_SKILL = "Troverhaul.Looter.TemporaryDarknessSkill";

    /**
     * 返回玩家召唤的第一个存活暗影；失效的召唤记录会被清除。
     */
    public static LivingEntity findSummonedDarknessFor(ServerPlayer player) {
        // A null capability means nothing can be looked up, so null is returned just as when no
        // darkness is found.
        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return null;
        }
        // Walks summon slots 0 to 9 in order and stops at the first match, so later slots are
        // neither checked nor cleared on that call.
        for (int i = 0; i < 10; i++) {
            UUID uuid = cap.getSummonedEntityId(i);
            if (uuid == null) {
                continue;
            }
            Entity e = findEntityByUuid(player.getServer(), uuid);
            if (e instanceof LooterDarknessEntity darkness && darkness.isAlive()
                    && player.getUUID().equals(darkness.getOwnerUUID())) {
                return darkness;
            }
            // Reached for a slot whose entity is not found in any loaded level, is dead, is not a
            // darkness or belongs to another owner; each such slot is cleared so later lookups
            // skip it.
            cap.clearSummonedEntityId(i);
        }
        return null;
    }

    /** 绑定防抖点到当前召唤分身，若无召唤分身则绑定当前位置 */
    public static void bindBackup(ServerPlayer player, LooterCapability cap) {
        // A summoned darkness takes priority; only when none is found is the player's current
        // position saved instead.
        LivingEntity darkness = findSummonedDarknessFor(player);
        if (darkness != null) {
            cap.setBackupEntityId(darkness.getUUID());
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.bound_entity",
                    darkness.getDisplayName()).withStyle(ChatFormatting.DARK_AQUA));
        } else {
            SwapPoint point = SwapPoint.of(player);
            cap.setBackupLocation(point.levelId, point.x, point.y, point.z, point.yaw, point.pitch);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.bound_location")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        // Synced once after either branch so whichever binding was written reaches the persistent
        // copy.
        LooterCapability.syncPersistent(player);
    }

    /**
     * 主入口：与防抖对象互换位置。
     *
     * @param deathSwap 是否为死亡防抖触发（影响提示文案）
     * @return 是否成功完成一次互换
     */
    public static boolean swapWithBackup(ServerPlayer player, ManasSkillInstance instance, LooterCapability cap, boolean deathSwap) {
        if (!cap.isSwapEnabled()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.disabled")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        // With nothing bound, the first use only binds a target and reports false, so a second use
        // is needed to actually swap.
        if (!cap.hasBackup()) {
            bindBackup(player, cap);
            return false;
        }

        UUID backupEntityId = cap.getBackupEntityId();
        if (backupEntityId != null) {
            Entity entity = findEntityByUuid(player.getServer(), backupEntityId);
            // A bound entity must still be found in a loaded level and be alive; otherwise its id
            // is dropped and the saved location, if any, is tried next.
            if (entity instanceof LivingEntity living && living.isAlive()) {
                return swapWithEntity(player, instance, cap, living, deathSwap);
            }
            cap.setBackupEntityId(null);
            LooterCapability.syncPersistent(player);
        }

        if (cap.hasBackupLocation()) {
            return swapWithLocation(player, instance, cap, deathSwap);
        }

        player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.no_backup")
                .withStyle(ChatFormatting.GRAY));
        return false;
    }

    /**
     * 是否可以进行死亡防抖。
     */
    public static boolean canDeathSwap(ServerPlayer player, ManasSkillInstance instance, LooterCapability cap) {
        // A null capability is treated as unable to swap, before any mastery or cooldown check.
        if (cap == null || !cap.isSwapEnabled() || !cap.hasBackup()) {
            return false;
        }
        // 熟练度需达到 500
        if (instance.getMastery() < 500) {
            return false;
        }
        // The swap mode's cooldown slot is the one checked for death swaps.
        if (instance.onCoolDown(LooterSkill.MODE_SWAP)) {
            return false;
        }
        return true;
    }

    /** 将防抖对象绑定到指定暗影。 */
    public static void startSwap(ServerPlayer player, ManasSkillInstance instance, LivingEntity darkness) {
        LooterCapability cap = LooterCapability.get(player);
        // A missing capability or darkness leaves the current binding untouched; unlike
        // bindBackup, no message is sent either way.
        if (cap == null || darkness == null) {
            return;
        }
        cap.setBackupEntityId(darkness.getUUID());
        LooterCapability.syncPersistent(player);
    }

    /**
     * 结束远程控制：离开所骑乘的受控分身、移除临时暗影技能、摄像机回归玩家自己。
     */
    public static void endSwap(ServerPlayer player, ManasSkillInstance instance) {
        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return;
        }
        // The player is only dismounted when the vehicle is the controlled darkness itself, so
        // riding some other entity is left alone.
        UUID controlledId = cap.getControlledDarknessId();
        if (controlledId != null) {
            Entity controlled = findEntityByUuid(player.getServer(), controlledId);
            if (player.getVehicle() == controlled) {
                player.stopRiding();
            }
        }
        // This cleanup runs even when no controlled id was recorded, so calling endSwap while not
        // controlling still revokes temporary skills and resets the camera.
        revokeTemporaryDarknessSkills(player);
        cap.setControlledDarknessId(null);
        player.setCamera(player);
        LooterCapability.syncPersistent(player);
    }

    /**
     * 纠偏远程控制状态：若仍记录着受控分身，则结束远程控制。
     */
    public static void validateSwapState(ServerPlayer player, ManasSkillInstance instance) {
        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) {
            return;
        }
        // Only acts when a controlled darkness is still recorded; with none, nothing changes.
        boolean controlling = cap.getControlledDarknessId() != null;

        if (controlling) {
            endSwap(player, instance);
            return;
        }
    }

    /** 恢复被中断的替换：直接结束远程控制。*/
    public static void recoverInterruptedSwap(ServerPlayer player, ManasSkillInstance instance) {
        // Unlike validateSwapState, this ends control unconditionally.
        endSwap(player, instance);
    }

    // =========================================================
    // 内部执行
    // =========================================================

    private static boolean swapWithEntity(ServerPlayer player, ManasSkillInstance instance, LooterCapability cap,
                                          LivingEntity backup, boolean deathSwap) {
        // Both points are snapshots taken before either teleport, so the backup is sent to where
        // the player stood, not where the player ends up.
        SwapPoint playerPoint = SwapPoint.of(player);
        SwapPoint backupPoint = SwapPoint.of(backup);
        if (!canUseDimension(playerPoint, backupPoint, instance, player)) {
            return false;
        }

        // Both target levels are checked before anything moves, so a failure leaves player and
        // backup where they were.
        if (!canResolve(player, playerPoint) || !canResolve(player, backupPoint)) {
            return false;
        }

        teleport(player, backupPoint);
        teleport(backup, playerPoint);
        cap.setBackupEntityId(backup.getUUID());
        LooterCapability.syncPersistent(player);
        player.sendSystemMessage(Component.translatable(deathSwap ? "troverhaul.skill.looter.swap.death" : "troverhaul.skill.looter.swap.swapped")
                .withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }

    private static boolean swapWithLocation(ServerPlayer player, ManasSkillInstance instance, LooterCapability cap, boolean deathSwap) {
        SwapPoint playerPoint = SwapPoint.of(player);
        // Null when the saved level id cannot be parsed; the swap then fails without a message.
        SwapPoint backupPoint = SwapPoint.fromCapability(cap);
        if (backupPoint == null) {
            return false;
        }
        if (!canUseDimension(playerPoint, backupPoint, instance, player)) {
            return false;
        }

        // Only the saved point needs checking, since the player's own level is already loaded.
        if (!canResolve(player, backupPoint)) {
            return false;
        }

        teleport(player, backupPoint);
        // The player's old spot becomes the new saved location, so repeated swaps bounce between
        // two positions: standing at A with B saved, one swap puts the player at B and saves A.
        cap.setBackupLocation(playerPoint.levelId, playerPoint.x, playerPoint.y, playerPoint.z, playerPoint.yaw, playerPoint.pitch);
        LooterCapability.syncPersistent(player);
        player.sendSystemMessage(Component.translatable(deathSwap ? "troverhaul.skill.looter.swap.death" : "troverhaul.skill.looter.swap.swapped")
                .withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }

    private static boolean canUseDimension(SwapPoint from, SwapPoint to, ManasSkillInstance instance, ServerPlayer player) {
        // Crossing dimensions requires the skill to be mastered; swaps within one dimension always
        // pass.
        if (!from.level.equals(to.level) && !instance.isMastered(player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.different_dimension")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    private static boolean canResolve(ServerPlayer player, SwapPoint point) {
        // A null server or a dimension the server has no level for both count as unresolvable.
        return player.getServer() != null && player.getServer().getLevel(point.level) != null;
    }

    private static void teleport(LivingEntity entity, SwapPoint point) {
        // Same-dimension moves use a plain teleport followed by setting rotation; other dimensions
        // go through the cross-dimension helper, which receives the rotation directly.
        if (entity.level().dimension().equals(point.level)) {
            entity.teleportTo(point.x, point.y, point.z);
            entity.setYRot(point.yaw);
            entity.setXRot(point.pitch);
        } else {
            SpawnPointHelper.teleportToAcrossDimensions(entity, point.level, point.x, point.y, point.z, point.yaw, point.pitch);
        }
        // Velocity and fall distance are cleared so momentum or an ongoing fall does not carry
        // over to the new position.
        entity.setDeltaMovement(0, 0, 0);
        entity.fallDistance = 0;
        if (entity instanceof ServerPlayer player) {
            // For players this flags the motion change so the zeroed velocity is sent to the
            // client.
            player.hurtMarked = true;
        }
    }

    private static void revokeTemporaryDarknessSkills(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }

        boolean changed = false;
        // Iterates over a copy because forgetSkill removes entries from the learned-skill
        // collection during the loop.
        for (ManasSkillInstance instance : new ArrayList<>(storage.getLearnedSkills())) {
            // Only skills carrying the temporary marker tag are removed; normally learned skills
            // stay.
            if (!instance.getOrCreateTag().getBoolean(TAG_TEMPORARY_DARKNESS_SKILL)) {
                continue;
            }
            storage.forgetSkill(instance, Component.empty());
            changed = true;
        }
        // Storage is marked dirty only when at least one skill was removed.
        if (changed) {
            storage.markDirty();
        }
    }

    private static Entity findEntityByUuid(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) {
            return null;
        }
        // Levels are searched one after another and the first hit wins; entities not loaded in any
        // level are not found.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * 位置快照：维度、坐标与朝向。
     */
    private record SwapPoint(ResourceKey<Level> level, String levelId,
                             double x, double y, double z,
                             float yaw, float pitch) {
        static SwapPoint of(LivingEntity entity) {
            // levelId keeps the dimension id as text, the form the capability stores, so
            // fromCapability can rebuild the key from it.
            ResourceKey<Level> level = entity.level().dimension();
            return new SwapPoint(level, level.location().toString(),
                    entity.getX(), entity.getY(), entity.getZ(),
                    entity.getYRot(), entity.getXRot());
        }

        static SwapPoint fromCapability(LooterCapability cap) {
            // tryParse yields null for a malformed id rather than throwing, and that null is
            // passed on as a missing point.
            ResourceLocation id = ResourceLocation.tryParse(cap.getBackupLevel());
            if (id == null) {
                return null;
            }
            return new SwapPoint(ResourceKey.create(Registries.DIMENSION, id),
                    id.toString(),
                    cap.getBackupX(), cap.getBackupY(), cap.getBackupZ(),
                    cap.getBackupYaw(), cap.getBackupPitch());
        }
    }
}
