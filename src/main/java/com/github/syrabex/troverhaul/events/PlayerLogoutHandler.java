/*
 * Keeps a player's remote-view state and Family link consistent when the player logs in, logs out,
 * changes dimension or is cloned on respawn. On login it first prunes revoked members from the
 * player's own family, then checks the player's Family link against the owner's member list, and
 * then recovers any remote view left over. Logout, dimension change and both copies of a cloned
 * player also get remote-view recovery, and logout also drops the player's chat session entry.
 * Remote view counts as active when ManipulatorSkill reports it or when the Manipulator instance
 * still holds a ViewTicks key.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "troverhaul")
public class PlayerLogoutHandler {

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled; client-side entities fall through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Owner-side pruning runs before the player's own membership is checked, so both sides of
        // the link are examined on the same login.
        CarnationSkill.pruneRevokedFamilyMembers(player);
        validateFamilyLink(player);
        clearRemoteView(player, false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearRemoteView(player, false);
        ManipulatorChatSession.clearPlayer(player.getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearRemoteView(player, true);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Clone supplies both the old and the new player entity, and each is recovered so a view
        // cannot survive on either copy.
        if (event.getOriginal() instanceof ServerPlayer original) {
            clearRemoteView(original, false);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRemoteView(player, false);
        }
    }

    /**
     * Treats remote view as active if ManipulatorSkill says so or if a ViewTicks key is left on
     * the Manipulator instance, so stale tag data is recovered too. The instance is null when
     * storage is missing or the skill is not learned, and that null is passed on to
     * recoverRemoteView.
     */
    private static void clearRemoteView(ServerPlayer player, boolean notifyClient) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> opt = storage == null
                ? java.util.Optional.empty()
                : storage.getSkill(SkillRegistry.MANIPULATOR.get());
        ManasSkillInstance instance = opt.orElse(null);
        boolean active = ManipulatorSkill.isRemoteViewing(player)
                || (instance != null && instance.getOrCreateTag().contains("ViewTicks"));
        if (!active) return;
        ManipulatorSkill.recoverRemoteView(player, instance, false);
    }

    /**
     * Revokes the link when no owner UUID is stored, or when the online owner has no stored family
     * instance or does not list this player. If the owner is offline nothing changes until a later
     * login. If the link checks out, subordinate ownership is restored.
     */
    private static void validateFamilyLink(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;

        var familyOpt = storage.getSkill(SkillRegistry.FAMILY.get());
        if (familyOpt.isEmpty()) return;

        ManasSkillInstance family = familyOpt.get();
        if (!family.getOrCreateTag().hasUUID("Troverhaul.Family.Owner")) {
            FamilySkill.revokeLink(player, family);
            return;
        }

        ServerPlayer owner = player.getServer() == null ?
                null : player.getServer().getPlayerList().getPlayer(family.getOrCreateTag().getUUID("Troverhaul.Family.Owner"));
        // An offline owner cannot be checked, so the link is kept as is.
        if (owner == null) return;
        Optional<ManasSkillInstance> ownerFamily = CarnationSkill.getStoredFamilyInstance(owner);
        if (ownerFamily.isEmpty() || !FamilyData.isMember(ownerFamily.get(), player.getUUID())) {
            FamilySkill.revokeLink(player, family);
            return;
        }
        CarnationSkill.restoreFamilySubordinateOwnership(owner, player);
    }
}
