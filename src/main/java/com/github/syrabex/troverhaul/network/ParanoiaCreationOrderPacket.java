/*
 * Carries an order for one of the player's Paranoia creations from client to server and applies it
 * there. On the server thread, handle checks that the sender's Paranoia skill is usable and
 * slotted. It then looks up the entity id in the sender's level and confirms the entity is a
 * living creation owned by that player. apply then stores the order in the creation's persistent
 * data, sets or clears its mob target, teleports it or discards it, and reports back by system
 * message.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skills.unique.ParanoiaSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public record ParanoiaCreationOrderPacket(int entityId, Order order) {
    public enum Order {
        FOLLOW,
        STAY,
        PROTECT,
        ATTACK,
        RECALL,
        DISMISS
    }

    /**
     * The entity id goes as a varint and the order as its enum ordinal; decode reads them in the
     * same order.
     */
    public static void encode(ParanoiaCreationOrderPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.entityId);
        buffer.writeEnum(packet.order);
    }

    public static ParanoiaCreationOrderPacket decode(FriendlyByteBuf buffer) {
        return new ParanoiaCreationOrderPacket(buffer.readVarInt(), buffer.readEnum(Order.class));
    }

    public static void handle(ParanoiaCreationOrderPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // All checks and world changes run inside enqueueWork, so they happen on the main thread,
        // not the network thread.
        contextSupplier.get().enqueueWork(() -> {
            ServerPlayer player = contextSupplier.get().getSender();
            if (player == null) {
                return;
            }
            var storage = SkillAPI.getSkillsFrom(player);
            if (storage == null) {
                return;
            }
            // True only if the skill instance exists, canInteractSkill passes, and it is a
            // ParanoiaSkill that isInSlot reports for this player; otherwise nothing happens and
            // no message is sent.
            boolean active = storage.getSkill(SkillRegistry.PARANOIA.get())
                    .filter(instance -> instance.canInteractSkill(player))
                    .filter(instance -> instance.getSkill() instanceof ParanoiaSkill skill && skill.isInSlot(player))
                    .isPresent();
            if (active) {
                // Resolves only entities in the sender's current level.
                Entity entity = player.level().getEntity(packet.entityId);
                if (!(entity instanceof LivingEntity creation)
                        || !TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(creation, player.getUUID())) {
                    // An unknown id, a non-living entity, or one that isOwnedMirrorCreation
                    // rejects for the sender's UUID gives the gray order_missing message and
                    // changes nothing.
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.order_missing").withStyle(ChatFormatting.GRAY));
                    return;
                }
                apply(player, creation, packet.order);
            }
        });
        // Marked handled whether or not any check passed.
        contextSupplier.get().setPacketHandled(true);
    }

    private static void apply(ServerPlayer player, LivingEntity creation, Order order) {
        switch (order) {
            case ATTACK -> {
                // The attack target is the mob the player last hurt; a missing or dead one gives
                // no_order_target and leaves the stored order as it was.
                LivingEntity target = player.getLastHurtMob();
                if (target == null || !target.isAlive()) {
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.no_order_target").withStyle(ChatFormatting.GRAY));
                    return;
                }
                // The order is stored lower-cased, so ATTACK becomes "attack", and the target's
                // UUID is stored alongside it.
                creation.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", order.name().toLowerCase());
                creation.getPersistentData().putUUID("Troverhaul.Unique.TempTarget", target.getUUID());
                if (creation instanceof Mob mob) {
                    mob.setTarget(target);
                }
            }
            case RECALL -> {
                // RECALL moves the creation to the player's coordinates and clears its target but
                // writes no MirrorOrder, so the order stored earlier stays.
                creation.teleportTo(player.getX(), player.getY(), player.getZ());
                if (creation instanceof Mob mob) {
                    mob.setTarget(null);
                }
            }
            case DISMISS -> {
                // DISMISS removes the creation and returns early, so no confirmation message is
                // sent.
                creation.discard();
                return;
            }
            default -> {
                // FOLLOW, STAY and PROTECT store their lower-cased name, e.g. STAY as "stay", and
                // clear any mob target.
                creation.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", order.name().toLowerCase());
                if (creation instanceof Mob mob) {
                    mob.setTarget(null);
                }
            }
        }
        // The confirmation shows the enum's upper-case name, unlike the lower-case value stored in
        // persistent data.
        player.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.ordered", creation.getDisplayName(), order.name()).withStyle(ChatFormatting.DARK_AQUA));
    }
}
