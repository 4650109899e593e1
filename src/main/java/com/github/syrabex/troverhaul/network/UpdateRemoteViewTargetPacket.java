/*
 * Lets a client choose which subordinate entity to remote-view through the Manipulator skill. The
 * server resolves the entity id in the sender's level and checks, in turn, that it is a living
 * subordinate and that the sender has a slotted, usable Manipulator skill with a view session. It
 * also checks that the target is within range. Only after all of this does it store the target in
 * the skill tag, sync the session, switch the camera and tell the client to start viewing.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public record UpdateRemoteViewTargetPacket(int entityId) {

    public static void encode(UpdateRemoteViewTargetPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId());
    }

    public static UpdateRemoteViewTargetPacket decode(FriendlyByteBuf buf) {
        return new UpdateRemoteViewTargetPacket(buf.readInt());
    }

    public static void handle(UpdateRemoteViewTargetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before work is queued, and a null sender drops the packet without
        // marking it handled.
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            return;
        }
        ctx.get().enqueueWork(() -> {
            ServerLevel level = (ServerLevel) player.level();
            Entity target = level.getEntity(msg.entityId());
            if (!(target instanceof LivingEntity living) || !SubordinateHelper.isSubordinate(player, living)) {
                return;
            }

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage == null) {
                return;
            }
            Optional<ManasSkillInstance> inst = storage.getSkill(SkillRegistry.MANIPULATOR.get());
            if (inst.isEmpty() || !inst.get().canInteractSkill(player)) {
                return;
            }
            ManasSkill learnedSkill = inst.get().getSkill();
            if (!(learnedSkill instanceof ManipulatorSkill skill) || !skill.isInSlot(player)) {
                return;
            }

            CompoundTag tag = inst.get().getOrCreateTag();
            // A ViewTicks entry must already be in the tag, otherwise the request is ignored.
            if (!tag.contains("ViewTicks")) {
                return;
            }
            if (!ManipulatorSkill.isWithinRemoteViewRange(player, living, tag)) {
                return;
            }

            // Both the runtime entity id and the UUID are stored; the id is only valid while the
            // entity stays loaded, while the UUID persists.
            tag.putInt("ViewEntity", living.getId());
            tag.putUUID("ViewEntityUUID", living.getUUID());
            // The instance is marked dirty so the tag change is saved, and the session is synced
            // before the camera switch and the client notification.
            inst.get().markDirty();
            ManipulatorSkill.syncRemoteViewSession(player, inst.get());
            player.setCamera(living);
            ModNetwork.sendTo(new StartRemoteViewPacket(living.getId()), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
