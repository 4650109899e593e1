/*
 * Drives Tempter's timed effects on the server. On every living-entity tick outside the client,
 * expired control markers are cleaned up. On each server tick, every online player holding Tempter
 * has legacy timer tags migrated first. The skill's onTick then runs only if a world or domain
 * timer is present or any charmed, dominated or solicited list has entries.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "troverhaul")
public class TempterTickHandler {

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }

        TempterSkill.cleanupExpiredControlMarker(living);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage == null) continue;

            Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.TEMPTER.get());
            if (opt.isEmpty()) continue;

            ManasSkillInstance inst = opt.get();
            CompoundTag tag = inst.getOrCreateTag();
            // Migration runs before shouldTick so that timers stored under legacy names still
            // count as active.
            TempterSkill.migrateLegacyTimerTags(tag);
            if (!shouldTick(tag)) continue;
            // Guards the cast, so onTick is only called on a real TempterSkill.
            if (!(inst.getSkill() instanceof TempterSkill skill)) continue;

            skill.onTick(inst, player);
        }
    }

    /**
     * CompoundTag.getList returns an empty list when the key is absent or holds another type, so a
     * missing key reads as "no entries". For example, a tag holding only one entry in
     * Tempter.Solicited returns true at the last line.
     */
    private static boolean shouldTick(CompoundTag tag) {
        if (tag.contains("Tempter.WorldSeconds") || tag.contains("Tempter.DomainSeconds")) return true;
        var charmed = tag.getList("Tempter.Charmed", Tag.TAG_COMPOUND);
        if (!charmed.isEmpty()) return true;
        var dominated = tag.getList("Tempter.Dominated", Tag.TAG_COMPOUND);
        if (!dominated.isEmpty()) return true;
        var solicited = tag.getList("Tempter.Solicited", Tag.TAG_COMPOUND);
        return !solicited.isEmpty();
    }
}
