/*
 * Moves the sender's looter selection to its next slot on the server, saves that change, and tells
 * the player which slot is now selected. Before anything changes, the handler checks that the
 * sender exists, owns and can use the looter skill, is currently in a slot, and has a looter
 * capability. A failed check stops the work silently, with no reply to the player.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.looter.DarknessSnapshot;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client -> server: advances the looter's selected slot to the next stored skill
 * and replies with the new slot's skill name.
 */
public record CycleLooterSlotPacket() {
    public static void encode(CycleLooterSlotPacket msg, FriendlyByteBuf buf) {}

    public static CycleLooterSlotPacket decode(FriendlyByteBuf buf) {
        return new CycleLooterSlotPacket();
    }

    public static void handle(CycleLooterSlotPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            io.github.manasmods.manascore.skill.api.ManasSkill looterSkill =
                    com.github.syrabex.troverhaul.registry.SkillRegistry.getLooterSkill();
            if (looterSkill == null) return;
            io.github.manasmods.manascore.skill.impl.SkillStorage storage =
                    io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(sender);
            if (storage == null) return;
            Optional<ManasSkillInstance> instOpt = storage.getSkill(looterSkill);
            if (instOpt.isEmpty() || !instOpt.get().canInteractSkill(sender)) return;
            // The pattern match also binds ls, so isInSlot is reached only when the registered
            // skill really is a LooterSkill.
            if (!(looterSkill instanceof LooterSkill ls) || !ls.isInSlot(sender)) return;
            LooterCapability cap = LooterCapability.get(sender);
            if (cap == null) return;
            boolean mastered = instOpt.get().isMastered(sender);
            // Mastery is passed in so the capability can pick the next slot; syncPersistent right
            // after makes the new selection persist before the reply is built.
            cap.cycleSelectedSlot(mastered);
            LooterCapability.syncPersistent(sender);
            int sel = cap.getSelectedSlot();
            Optional<DarknessSnapshot.Data> slotData = cap.getSlot(sel);
            String name = slotData.map(d -> d.getDisplayName()).orElse("");
            // Slots are counted from zero but shown from one, so slot 0 appears as 1. A slot with
            // no data, or with an empty display name, shows the gray empty-slot message; otherwise
            // the slot number and skill name are shown in dark aqua.
            Component text = name.isEmpty()
                    ? Component.translatable("troverhaul.skill.looter.slot_empty", sel + 1).withStyle(ChatFormatting.GRAY)
                    : Component.translatable("troverhaul.skill.looter.slot_format", sel + 1, name).withStyle(ChatFormatting.DARK_AQUA);
            sender.sendSystemMessage(text);
        });
        ctx.get().setPacketHandled(true);
    }
}
