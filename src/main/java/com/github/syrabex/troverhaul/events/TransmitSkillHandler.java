/*
 * Every 40 server ticks, grants or removes Transmit for each online player, depending on whether
 * ManipulatorSkill resolves a master for that player. Copies granted here carry remove time -2,
 * and only copies with exactly that remove time are forgotten, so Transmit with any other remove
 * time is left in place.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.extra.TransmitSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "troverhaul")
public class TransmitSkillHandler {

    /**
     * At tick count 80 the modulo is 0 and players are checked; at 81 it is 1 and the tick is
     * skipped.
     */
    private static final int CHECK_INTERVAL_TICKS = 40;
    /**
     * A remove time that marks a Transmit copy as granted by this handler.
     */
    private static final int SUBORDINATE_REMOVE_TIME = -2;
    private static final ResourceLocation TRANSMIT_ID = ResourceLocation.fromNamespaceAndPath("troverhaul", "transmit");

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;
        if (server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncTransmitSkill(player);
        }
    }

    private static void syncTransmitSkill(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        TransmitSkill transmit = SkillRegistry.TRANSMIT.get();
        Optional<ManasSkillInstance> current = storage.getSkill(transmit);

        if (shouldHaveTransmit(player)) {
            if (current.isEmpty()) {
                // Learned only when absent, so players who already hold Transmit are not taught it
                // again on every check.
                SkillHelper.learnSkill(player, transmit, SUBORDINATE_REMOVE_TIME);
            }
            return;
        }

        // With no master, the skill is forgotten only if it carries this handler's remove time,
        // and the storage is marked dirty afterward so the change is recorded.
        current.ifPresent(instance -> {
            if (instance.getRemoveTime() == SUBORDINATE_REMOVE_TIME) {
                storage.forgetSkill(TRANSMIT_ID, Component.empty());
                storage.markDirty();
            }
        });
    }

    /**
     * A player qualifies exactly when resolveManipulatorMaster returns a non-null master.
     */
    private static boolean shouldHaveTransmit(ServerPlayer player) {
        return ManipulatorSkill.resolveManipulatorMaster(player) != null;
    }
}
