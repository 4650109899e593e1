/*
 * Asks the server to act on a chosen living entity through the sender's Manipulator skill, and
 * mode 1, which starts a remote view, is the only mode with an effect. handle runs a chain of
 * early returns: the sender must exist, own the Manipulator skill, be allowed to interact with it,
 * and have it as a ManipulatorSkill in a slot. After that, the entity id must resolve in the
 * sender's level to a living entity within skill range. Any failed check drops the packet
 * silently.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public record SelectSubordinatePacket(int entityId, int mode) {
    public static void encode(SelectSubordinatePacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.entityId());
        // writeByte keeps only the low eight bits and readByte sign-extends them, so a mode of 200
        // arrives as -56.
        buf.writeByte(p.mode());  // 1=View
    }

    public static SelectSubordinatePacket decode(FriendlyByteBuf buf) {
        return new SelectSubordinatePacket(buf.readInt(), buf.readByte());
    }

    public static void handle(SelectSubordinatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            SkillStorage storage = SkillAPI.getSkillsFrom(sender);
            if (storage == null) return;
            var opt = storage.getSkill(SkillRegistry.MANIPULATOR.get());
            if (opt.isEmpty()) return;
            ManasSkillInstance inst = opt.get();
            if (!inst.canInteractSkill(sender)) return;
            ManasSkill skillRef = inst.getSkill();
            if (!(skillRef instanceof ManipulatorSkill skill)) return;
            if (!skill.isInSlot(sender)) return;

            ServerLevel level = sender.serverLevel();
            // Only the sender's current level is searched, so an entity in another dimension is
            // not found and handling stops here.
            Entity target = level.getEntity(pkt.entityId());
            if (!(target instanceof LivingEntity living)) return;
            // 技能射程判定 / Skill range check
            if (!ManipulatorSkill.isWithinSkillRange(sender, living)) return;

            // Any other mode passes every check above but does nothing.
            if (pkt.mode() == 1) { // View
                skill.startRemoteView(inst, sender, living);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
