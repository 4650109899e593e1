/*
 * Carries out the teleport actions of a Carnation owner: pulling family mobs to the owner, pulling
 * an online family player to the owner, or sending the owner to that player. The handler first
 * checks that the sender can use Carnation and that cooldown slot 6 is free, then dispatches on
 * the action. The player actions need the target to be family, online, and allowed to teleport in
 * its family settings. A successful action adds family-teleport mastery and starts a cooldown on
 * slot 6.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record FamilyTeleportActionPacket(Action action, UUID targetId) {
    /**
     * Mana cost for teleporting mobs; player teleports are priced by teleportCost instead.
     */
    private static final double TELEPORT_COST = 1200.0D;
    /**
     * Cooldown slot shared by all three actions, so any one of them blocks the others until the
     * cooldown ends.
     */
    private static final int FAMILY_TELEPORT_MODE = 6;

    public enum Action {
        TELEPORT_MOBS,
        TELEPORT_PLAYER_TO_OWNER,
        TELEPORT_OWNER_TO_PLAYER
    }

    public static void encode(FamilyTeleportActionPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.action);
        // A boolean flag marks whether a target follows, so a null target round-trips as null; the
        // mob action does not use the target.
        buf.writeBoolean(msg.targetId != null);
        if (msg.targetId != null) buf.writeUUID(msg.targetId);
    }

    public static FamilyTeleportActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        return new FamilyTeleportActionPacket(action, target);
    }

    public static void handle(FamilyTeleportActionPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer owner = ctx.get().getSender();
            if (owner == null) return;
            Optional<ManasSkillInstance> opt = CarnationSkill.getCarnation(owner);
            if (opt.isEmpty()) return;
            ManasSkillInstance instance = opt.get();
            if (!instance.canInteractSkill(owner) || instance.onCoolDown(FAMILY_TELEPORT_MODE)) return;
            switch (msg.action) {
                case TELEPORT_MOBS -> teleportMobs(owner, instance);
                case TELEPORT_PLAYER_TO_OWNER -> teleportPlayerToOwner(owner, instance, msg.targetId);
                case TELEPORT_OWNER_TO_PLAYER -> teleportOwnerToPlayer(owner, instance, msg.targetId);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void teleportMobs(ServerPlayer owner, ManasSkillInstance instance) {
        // A first count with no result means nothing is charged. A true result from
        // spendFamilyTeleportCost ends the action before any teleport happens.
        if (CarnationSkill.countTeleportableMobFamily(owner, instance) <= 0) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_mob_family")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (CarnationSkill.spendFamilyTeleportCost(owner, TELEPORT_COST)) return;
        int count = CarnationSkill.teleportMobFamilyToOwner(owner, instance);
        // If the cost is spent but no mob is moved, only the no-mobs message is sent, with no
        // mastery and no cooldown.
        if (count <= 0) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_mob_family")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.teleported_mobs", count)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Mastery grows with the number of mobs moved, at least 1; teleporting 5 mobs adds 5. The
        // cooldown is 45 when mastered and 90 otherwise.
        CarnationSkill.addFamilyTeleportMastery(instance, owner, Math.max(1, count));
        instance.setCoolDown(instance.isMastered(owner) ? 45 : 90, FAMILY_TELEPORT_MODE);
    }

    private static void teleportPlayerToOwner(ServerPlayer owner, ManasSkillInstance instance, UUID targetId) {
        ServerPlayer target = onlineTarget(owner, instance, targetId);
        if (target == null) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_online_family_players")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        FamilyData.Settings settings = FamilyData.settings(instance, target.getUUID(),
                target.getGameProfile().getName());
        // A target whose settings forbid teleport ends the action without a message and without
        // any cost.
        if (!settings.teleport()) return;
        if (CarnationSkill.spendFamilyTeleportCost(owner, teleportCost(settings))) return;
        // The target goes to the owner's level and position and takes the owner's rotation. Both
        // players are told, mastery grows by a fixed 3, and the cooldown starts.
        target.teleportTo(owner.serverLevel(), owner.getX(), owner.getY(), owner.getZ(),
                owner.getYRot(), owner.getXRot());
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.teleported_player",
                target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        target.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.teleported_by_owner",
                owner.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        CarnationSkill.addFamilyTeleportMastery(instance, owner, 3);
        instance.setCoolDown(instance.isMastered(owner) ? 45 : 90, FAMILY_TELEPORT_MODE);
    }

    private static void teleportOwnerToPlayer(ServerPlayer owner, ManasSkillInstance instance, UUID targetId) {
        ServerPlayer target = onlineTarget(owner, instance, targetId);
        if (target == null) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_online_family_players")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        FamilyData.Settings settings = FamilyData.settings(instance, target.getUUID(),
                target.getGameProfile().getName());
        if (!settings.teleport()) return;
        if (CarnationSkill.spendFamilyTeleportCost(owner, teleportCost(settings))) return;
        // The reverse move: the owner takes the target's level, position and rotation. Only the
        // owner is messaged.
        owner.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(),
                target.getYRot(), target.getXRot());
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.teleported_to_player",
                target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        CarnationSkill.addFamilyTeleportMastery(instance, owner, 3);
        instance.setCoolDown(instance.isMastered(owner) ? 45 : 90, FAMILY_TELEPORT_MODE);
    }

    /**
     * Returns null when the id is missing, does not belong to the family, there is no server, or
     * the player is offline. All these cases give the same no-online-family message.
     */
    private static ServerPlayer onlineTarget(ServerPlayer owner, ManasSkillInstance instance, UUID targetId) {
        if (targetId == null || !CarnationSkill.isFamily(instance, targetId)) return null;
        MinecraftServer server = owner.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(targetId);
    }

    private static double teleportCost(FamilyData.Settings settings) {
        // A target with the TRAVEL role costs nothing; any other role costs 780.
        return settings.role() == FamilyData.Role.TRAVEL ? 0.0D : 780.0D;
    }
}
