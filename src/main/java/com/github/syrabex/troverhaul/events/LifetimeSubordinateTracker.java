/*
 * Counts, for each player, the named living entities that have ever been that player's
 * subordinate, adding one to a custom statistic per subordinate and owner pair. Every 100 server
 * ticks a scan walks all entities in all levels, and a qualifying subordinate gets the owner's
 * UUID stored in its persistent data, which stops later scans from counting it again. After each
 * new count, and also on login, SentientBeingSkill is asked to try learning from the lifetime
 * total.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.unique.SentientBeingSkill;
import com.github.syrabex.troverhaul.registry.TroverhaulStats;

import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "troverhaul")
public final class LifetimeSubordinateTracker {
    private static final String TAG_COUNTED_OWNERS = "Troverhaul.LifetimeNamedSubordinates.CountedOwners";
    /**
     * Ticks 0, 100, 200 and so on run the scan; every other tick returns at once.
     */
    private static final int SCAN_INTERVAL_TICKS = 100;

    private LifetimeSubordinateTracker() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Dead, non-living or unnamed entities are skipped, so an unnamed subordinate
                // never counts toward the statistic.
                if (!(entity instanceof LivingEntity subordinate) || !subordinate.isAlive() || !subordinate.hasCustomName()) {
                    continue;
                }
                LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
                // Only an owner that is a server player counts, and an entity reported as its own
                // owner is ignored.
                if (!(owner instanceof ServerPlayer player) || player == subordinate) {
                    continue;
                }
                recordSubordinate(player, subordinate);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Running the check at login covers a player who already meets the requirement but
            // gains no new subordinate during the session.
            SentientBeingSkill.tryLearnFromLifetimeSubordinates(player);
        }
    }

    private static void recordSubordinate(ServerPlayer owner, LivingEntity subordinate) {
        CompoundTag persistentData = subordinate.getPersistentData();
        // getCompound hands back a fresh empty compound when the key is absent, which is why it is
        // put back after the new entry is written.
        CompoundTag countedOwners = persistentData.getCompound(TAG_COUNTED_OWNERS);
        String ownerKey = owner.getUUID().toString();
        // Keys are owner UUID strings, so a subordinate is counted once per owner; if it later
        // serves a second player, that player is counted too.
        if (countedOwners.hasUUID(ownerKey)) {
            return;
        }

        countedOwners.putUUID(ownerKey, owner.getUUID());
        persistentData.put(TAG_COUNTED_OWNERS, countedOwners);
        // Raises the player's custom statistic by one for this subordinate and owner pair.
        owner.awardStat(Stats.CUSTOM.get(TroverhaulStats.LIFETIME_NAMED_SUBORDINATES));
        SentientBeingSkill.tryLearnFromLifetimeSubordinates(owner);
    }
}
