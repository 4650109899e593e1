/*
 * Settles Tempter effects on death, on login and logout, and on damage. When an entity with a
 * broken-will owner dies, an online owner seizes the soul at once. If the owner is offline, a
 * reward is queued in saved data, but only when the owner was marked eligible at logout. At the
 * next login the queued reward is granted if the player still has a usable Tempter. A dying
 * Tempter player ends its temptation world and any running illusion domain. A broken-willed entity
 * that damages its owner or an ally of the owner triggers rebellion handling.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skillhelpers.tempter.TempterSoulRewardData;
import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "troverhaul")
public class TempterDeathHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();

        TempterSkill.getBrokenWillOwner(dead).ifPresent(ownerId -> {
            // This return leaves only the lambda; the player cleanup further down still runs.
            if (dead.getServer() == null) return;
            net.minecraft.server.level.ServerPlayer owner = dead.getServer().getPlayerList().getPlayer(ownerId);
            if (owner != null) {
                TempterSkill.seizeBrokenSoul(owner, dead);
                return;
            }

            TempterSoulRewardData rewards = TempterSoulRewardData.get(dead.getServer());
            // The reward is read from the entity before its broken-will mark is cleared.
            double reward = TempterSkill.soulSeizureReward(dead);
            TempterSkill.clearBrokenWill(dead);
            // The mark is cleared even when nothing is queued, so the soul of an owner who was
            // ineligible while offline is not kept for later.
            if (rewards.wasEligibleWhenOffline(ownerId)) {
                rewards.queue(ownerId, reward);
            }
        });

        if (dead instanceof ServerPlayer player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage == null) return;
            for (ManasSkillInstance instance : storage.getLearnedSkills()) {
                if (!(instance.getSkill() instanceof TempterSkill)) continue;
                CompoundTag tag = instance.getOrCreateTag();
                // The illusion domain is finished only when its seconds key exists, while the
                // temptation world is finished on every Tempter instance.
                if (tag.contains("Tempter.DomainSeconds")) {
                    TempterSkill.finishIllusionDomain(player, instance, false);
                }
                TempterSkill.finishTemptationWorld(player, instance, false);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Eligibility is captured at logout, so deaths while the player is offline know whether to
        // queue a reward.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        TempterSoulRewardData.get(player.getServer())
                .setOfflineEligible(player.getUUID(), TempterSkill.hasUsableTempter(player));
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;

        TempterSoulRewardData rewards = TempterSoulRewardData.get(player.getServer());
        // The offline flag is only meaningful while the player is away; it is reset on login and
        // set again at the next logout.
        rewards.setOfflineEligible(player.getUUID(), false);
        TempterSoulRewardData.PendingReward pending = rewards.take(player.getUUID());
        if (pending == null) return;
        // A pending reward is granted only if Tempter is still usable now.
        if (!TempterSkill.hasUsableTempter(player)) return;

        TempterSkill.grantSoulReward(player, pending.magicules(), pending.souls());
        // Singular or plural by count, e.g. 1 gives "1 broken soul" and 3 gives "3 broken souls".
        player.sendSystemMessage(Component.literal("Tempter seized " + pending.souls()
                + (pending.souls() == 1 ? " broken soul" : " broken souls")
                + " while you were away.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity();

        // Resolves the attacker's broken-will owner to an online player. With no server or an
        // offline owner the chain ends empty and nothing happens. Otherwise rebellion is handled
        // only if the victim is the owner or allied to the owner.
        TempterSkill.getBrokenWillOwner(attacker)
                .flatMap(ownerId -> attacker.getServer() == null
                        ? Optional.empty()
                        : Optional.ofNullable(attacker.getServer().getPlayerList().getPlayer(ownerId)))
                .filter(owner -> owner == victim || owner.isAlliedTo(victim))
                .ifPresent(owner -> TempterSkill.handleRebellion(owner, attacker));
    }
}
