/*
 * Manages the runtime link between a player's Looter slots and the LooterDarknessEntity instances
 * summoned from them. Each slot's summon is looked up first by the UUID stored in
 * LooterCapability. When that UUID is missing or stale, every server level is scanned for a live
 * entity with the same owner UUID and slot index, and a hit is written back into the capability.
 * summonDarkness uses these lookups to refuse duplicates before spawning, hasLiveSummon answers
 * the same question for LooterSkill, and the discard methods remove entities and clear stored
 * UUIDs.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.looter;

import com.github.syrabex.troverhaul.entity.LooterDarknessEntity;
import com.github.syrabex.troverhaul.registry.EntityRegistry;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Looter 召唤运行态辅助类。
 *
 * <p>“召唤物是否存在”采用双通道判断：</p>
 * <p>1. 优先相信 capability 记录的 UUID。</p>
 * <p>2. 如果 UUID 失效或丢失，就在所有世界里扫描已有的 `LooterDarknessEntity`。</p>
 * <p>3. 一旦命中，就直接把 capability 修回到实体真实存在的状态。</p>
 */
public final class LooterSummonHelper {

    private LooterSummonHelper() {}

    /**
     * 按指定库位召唤幽怪。
     *
     * @param level 服务端世界
     * @param owner 召唤者
     * @param data 选中的幽怪快照
     * @param selectedSlot 当前绑定库位
     * @return 是否生成了新的召唤物
     */
    public static boolean summonDarkness(ServerLevel level, ServerPlayer owner,
                                         DarknessSnapshot.Data data, int selectedSlot) {
        // A null snapshot or owner, a missing capability, an existing summon, a failed create or a
        // rejected add all return false; only a newly added entity returns true.
        if (data == null || owner == null) {
            return false;
        }

        LooterCapability cap = LooterCapability.get(owner);
        if (cap == null) {
            return false;
        }

        // 1. 若场上已经存在绑定到当前槽位的活体，就绝不重复生成，只做状态修复。
        LooterDarknessEntity existing = findLiveSummon(owner, selectedSlot);
        // A false return here means no new entity, so LooterSkill grants no mastery or cooldown.
        if (existing != null) {
            cap.setSummonedEntityId(selectedSlot, existing.getUUID());
            LooterCapability.syncPersistent(owner);
            return false;
        }

        // 2. capability 记录的旧实体若仍活着，也不再补一只新幽怪。
        UUID existingId = cap.getSummonedEntityId(selectedSlot);
        if (existingId != null) {
            Entity existingEntity = findEntityByUuid(owner, existingId);
            if (existingEntity instanceof LooterDarknessEntity darkness && darkness.isAlive()) {
                return false;
            }

            // 3. 走到这里说明槽位以为自己有召唤物，但实体已经失效或不存在，
            //    需要先把陈旧 UUID 清掉，再继续尝试正常生成。
            cap.clearSummonedEntityId(selectedSlot);
        }

        LooterDarknessEntity entity = EntityRegistry.LOOTER_DARKNESS.get().create(level);
        if (entity == null) {
            return false;
        }

        // The spawn point is two blocks along the full look vector, pitch included, so looking
        // down places it lower; its Y then seeds beginGroundEmergence.
        Vec3 spawn = owner.position().add(owner.getLookAngle().scale(2.0D));
        entity.setPos(spawn.x, spawn.y, spawn.z);
        entity.setOwnerUUID(owner.getUUID());
        entity.setSlotIndex(selectedSlot);
        entity.setPersistenceRequired();
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        // applySnapshot runs after finalizeSpawn, so the snapshot's values are applied last.
        entity.applySnapshot(data);
        entity.beginGroundEmergence(spawn.y);

        // If the level rejects the entity, nothing is recorded in the capability.
        if (!level.addFreshEntity(entity)) {
            return false;
        }

        // 4. 召唤成功后立即记录到 capability。
        cap.setSummonedEntityId(selectedSlot, entity.getUUID());
        return true;
    }

    /** 当前库位是否已经有存活的召唤物。 */
    public static boolean hasLiveSummon(ServerPlayer owner, int selectedSlot) {
        LooterCapability cap = LooterCapability.get(owner);
        if (cap == null) {
            return false;
        }

        // Without a stored UUID, the only way to answer true is a scan that adopts a live summon
        // and syncs it.
        UUID existingId = cap.getSummonedEntityId(selectedSlot);
        if (existingId == null) {
            LooterDarknessEntity existing = findLiveSummon(owner, selectedSlot);
            if (existing != null) {
                cap.setSummonedEntityId(selectedSlot, existing.getUUID());
                LooterCapability.syncPersistent(owner);
                return true;
            }
            return false;
        }

        Entity existingEntity = findEntityByUuid(owner, existingId);
        // A stored UUID counts only when it resolves to a live LooterDarknessEntity owned by this
        // player.
        if (existingEntity instanceof LooterDarknessEntity darkness
                && darkness.isAlive() && owner.getUUID().equals(darkness.getOwnerUUID())) {
            return true;
        }

        // A stale or foreign UUID can still be replaced by another live match from the scan.
        LooterDarknessEntity existing = findLiveSummon(owner, selectedSlot);
        if (existing != null) {
            cap.setSummonedEntityId(selectedSlot, existing.getUUID());
            LooterCapability.syncPersistent(owner);
            return true;
        }

        // With no match anywhere, the stale UUID is cleared and synced, so the next press can
        // summon.
        cap.clearSummonedEntityId(selectedSlot);
        LooterCapability.syncPersistent(owner);
        return false;
    }

    /**
     * 回收指定槽位绑定的幽怪，并清除该槽位记录的 UUID。
     */
    public static void discardSummonInSlot(ServerPlayer owner, LooterCapability cap, int slotIndex) {
        if (owner == null || cap == null) {
            return;
        }

        UUID summonId = cap.getSummonedEntityId(slotIndex);
        // Without a stored UUID it falls back to the slot scan. The entity is discarded only when
        // it is a LooterDarknessEntity owned by this player, but the slot's UUID is cleared and
        // synced either way.
        Entity summonEntity = summonId == null ? findLiveSummon(owner, slotIndex) : findEntityByUuid(owner, summonId);
        if (summonEntity instanceof LooterDarknessEntity darkness
                && owner.getUUID().equals(darkness.getOwnerUUID())) {
            darkness.discard();
        }
        cap.clearSummonedEntityId(slotIndex);
        LooterCapability.syncPersistent(owner);
    }

    /**
     * 回收当前所有绑定在 `Looter` 体系下的召唤物。
     *
     * <p>槽位没有记录 UUID 时，也会扫描场上真实实体。</p>
     */
    public static void discardAllSummons(ServerPlayer owner) {
        LooterCapability cap = LooterCapability.get(owner);
        if (cap == null) {
            return;
        }

        // Visits slots 0 through 9 regardless of the player's slot limit. Each call syncs on its
        // own, and the controlled-darkness id is then cleared with one more sync.
        for (int i = 0; i < 10; i++) {
            discardSummonInSlot(owner, cap, i);
        }

        cap.setControlledDarknessId(null);
        LooterCapability.syncPersistent(owner);
    }

    /** 在所有世界中按 UUID 查找实体。 */
    private static Entity findEntityByUuid(ServerPlayer owner, UUID uuid) {
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return null;
        }
        // Returns the entity from the first level that holds this UUID; without a server there is
        // nothing to search and null is returned.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 在所有世界中扫描“属于该 owner 且绑定到目标槽位”的活体幽怪。
     *
     * <p>这是双通道判定的第二层兜底：即使 capability 中没有记录 UUID，只要场上存在绑定实体，
     * 也能把它重新识别出来。</p>
     */
    private static LooterDarknessEntity findLiveSummon(ServerPlayer owner, int slotIndex) {
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return null;
        }

        UUID ownerUuid = owner.getUUID();
        // Walks every entity of every level, so the cost grows with the total entity count; the
        // first live entity matching both slot index and owner UUID is returned.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LooterDarknessEntity darkness)) {
                    continue;
                }
                if (!darkness.isAlive()) {
                    continue;
                }
                if (darkness.getSlotIndex() != slotIndex) {
                    continue;
                }
                if (!ownerUuid.equals(darkness.getOwnerUUID())) {
                    continue;
                }
                return darkness;
            }
        }
        return null;
    }
}
