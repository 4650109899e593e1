/*
 * Stops a remote-viewing player from attacking or interacting, and on each server tick either
 * keeps the view going or ends it. Every handler runs at HIGHEST priority, so cancellation happens
 * before listeners at lower priority. A player counts as remote-viewing when the Manipulator
 * instance carries a ViewTicks key or, on the server side, ManipulatorSkill.isRemoteViewing says
 * so. The tick handler ends the view once the skill can no longer be used or is out of its slot.
 * It also ends a view that ManipulatorSkill still reports after the key is gone.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "troverhaul")
public class RemoteViewEventHandler {

    /**
     * Returns the Manipulator instance only while its tag holds ViewTicks; missing storage, an
     * unlearned skill or an absent key all give empty.
     */
    private static Optional<ManasSkillInstance> remoteViewInstance(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return java.util.Optional.empty();
        Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.MANIPULATOR.get());
        if (opt.isEmpty()) return java.util.Optional.empty();
        CompoundTag tag = opt.get().getOrCreateTag();
        return tag.contains("ViewTicks") ? opt : java.util.Optional.empty();
    }

    /**
     * Players that are not ServerPlayer, such as client-side copies, are judged by the tag alone,
     * because ManipulatorSkill.isRemoteViewing takes a ServerPlayer.
     */
    private static boolean isRemoteViewing(Player player) {
        return player instanceof ServerPlayer serverPlayer
                ? ManipulatorSkill.isRemoteViewing(serverPlayer) || remoteViewInstance(player).isPresent()
                : remoteViewInstance(player).isPresent();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (!isRemoteViewing(event.getEntity())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        cancelRemoteInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelRemoteInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelRemoteInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        cancelRemoteInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        cancelRemoteInteraction(event);
    }

    /**
     * Cancels the event only when it implements ICancellableEvent; any other interact event passes
     * through unchanged, even while viewing.
     */
    private static void cancelRemoteInteraction(PlayerInteractEvent event) {
        if (!isRemoteViewing(event.getEntity())) {
            return;
        }
        if (event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Optional<ManasSkillInstance> instance = remoteViewInstance(player);
        if (instance.isPresent()) {
            ManasSkillInstance active = instance.get();
            // When the skill cannot be interacted with, is not a ManipulatorSkill, or is not
            // slotted, the view is ended with true passed on, unlike the login and logout paths.
            if (!active.canInteractSkill(player)
                    || !(active.getSkill() instanceof ManipulatorSkill skill)
                    || !skill.isInSlot(player, active)) {
                ManipulatorSkill.recoverRemoteView(player, active, true);
                return;
            }
            // While the view stays valid, the body is stabilized on every tick.
            ManipulatorSkill.stabilizeRemoteViewBody(player, active);
            return;
        }

        // The tag is gone but ManipulatorSkill still reports a view, so it is recovered without an
        // instance.
        if (ManipulatorSkill.isRemoteViewing(player)) {
            ManipulatorSkill.recoverRemoteView(player, null, false);
        }
    }
}
