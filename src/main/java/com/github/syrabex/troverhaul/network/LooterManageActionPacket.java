/*
 * Client-to-server request that carries one looter-manager action and a slot index. encode and
 * decode write and read the action and the slot in the same order. The public handle moves the
 * work onto the server thread, where the private handle checks that the registered looter skill is
 * a LooterSkill, that the player holds it, can interact with it and has it in a slot, and that a
 * LooterCapability exists. It then applies the action to that capability, and after each accepted
 * action syncs the capability and reopens the manager screen so the client sees the result.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.looter.DarknessSnapshot;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSummonHelper;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSwapHelper;
import com.github.syrabex.troverhaul.events.LooterEvents;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S — consolidated manager button. One packet id carries any of the looter
 * manager actions. Server-side validates {@link LooterSkill#isInSlot} +
 * {@link ManasSkillInstance#canInteractSkill} before applying.
 */
public record LooterManageActionPacket(Action action, int slot) {

    public enum Action {
        SELECT,
        CLEAR,
        TOGGLE_LOCK,
        SORT,
        TOGGLE_SWAP,
        TOGGLE_AUTO,
        TOGGLE_MANUAL,
        TOGGLE_NAMED_FILTER,
        ACCEPT_PENDING,
        REJECT_PENDING,
        BIND_BACKUP
    }

    /**
     * Must match decode: the enum goes first as its ordinal, then the slot as a VarInt, so client
     * and server need the same Action constants in the same order.
     */
    public static void encode(LooterManageActionPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.action());
        buf.writeVarInt(msg.slot());
    }

    public static LooterManageActionPacket decode(FriendlyByteBuf buf) {
        return new LooterManageActionPacket(buf.readEnum(Action.class), buf.readVarInt());
    }

    /**
     * Packets with no server-side sender are dropped; the rest run later on the server thread
     * through enqueueWork, and the packet is marked handled at once.
     */
    public static void handle(LooterManageActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        if (sender == null) return;
        ctx.get().enqueueWork(() -> handle(sender, msg));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Any failed check returns quietly, with no sync and no reopened screen.
     */
    private static void handle(ServerPlayer player, LooterManageActionPacket msg) {
        ManasSkill looter = SkillRegistry.getLooterSkill();
        if (!(looter instanceof LooterSkill skill)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        Optional<ManasSkillInstance> instOpt = storage.getSkill(looter);
        if (instOpt.isEmpty() || !instOpt.get().canInteractSkill(player) || !skill.isInSlot(player)) return;

        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) return;

        ManasSkillInstance instance = instOpt.get();
        boolean mastered = instance.isMastered(player);
        int max = cap.getMaxSlots(mastered);
        // Wraps any client slot into the range 0 to max - 1: with max 9, a slot of -1 becomes 8
        // and 10 becomes 1. If max is zero or less, the divisor is 1 and every slot maps to 0.
        // Actions that ignore the slot still compute it.
        int slot = Math.floorMod(msg.slot(), Math.max(1, max));

        switch (msg.action()) {
            case SELECT -> cap.setSelectedSlot(slot);
            case CLEAR -> {
                // Runs before clearSlot, so the helper still sees the slot as it was.
                LooterSummonHelper.discardSummonInSlot(player, cap, slot);
                cap.clearSlot(slot);
            }
            case TOGGLE_LOCK -> cap.toggleSlotLocked(slot);
            case SORT -> {
                // Refuse to reorder while any summon is bound to a slot.
                boolean hasSummons = false;
                // A slot counts as bound if it has a stored entity id or the helper reports a live
                // summon; the scan stops at the first hit.
                for (int i = 0; i < max; i++) {
                    if (cap.getSummonedEntityId(i) != null || LooterSummonHelper.hasLiveSummon(player, i)) {
                        hasSummons = true;
                        break;
                    }
                }
                if (hasSummons) {
                    player.sendSystemMessage(
                            Component.translatable("troverhaul.skill.looter.sort_summons_active")
                                    .withStyle(ChatFormatting.GRAY));
                } else {
                    cap.sortSlotsByName();
                }
            }
            // This toggle and the next three read the current flag and write its negation; none of
            // them uses the slot.
            case TOGGLE_SWAP -> cap.setSwapEnabled(!cap.isSwapEnabled());
            case TOGGLE_AUTO -> cap.setAutoCollect(!cap.isAutoCollect());
            case TOGGLE_MANUAL -> cap.setManualApproval(!cap.isManualApproval());
            case TOGGLE_NAMED_FILTER -> cap.setNamedOnlyFilter(!cap.isNamedOnlyFilter());
            case ACCEPT_PENDING -> {
                // A null result means nothing is pending; only a successful store sends the
                // accepted message, which names the capture.
                DarknessSnapshot.Data pending = cap.consumePendingCapture();
                if (pending == null) {
                    player.sendSystemMessage(
                            Component.translatable("troverhaul.skill.looter.pending.none")
                                    .withStyle(ChatFormatting.GRAY));
                } else if (LooterEvents.storeCapturedDarkness(player, cap, pending, mastered, true)) {
                    // Store the capture the player explicitly accepted.
                    player.sendSystemMessage(
                            Component.translatable("troverhaul.skill.looter.pending.accepted",
                                    pending.getDisplayName())
                                    .withStyle(ChatFormatting.DARK_AQUA));
                } else {
                    // Store failed. Put it back so the player can try again.
                    cap.setPendingCapture(pending);
                }
            }
            // Rejecting drops any pending capture without storing it and sends no message, even
            // when nothing was pending.
            case REJECT_PENDING -> cap.setPendingCapture(null);
            case BIND_BACKUP -> LooterSwapHelper.bindBackup(player, cap);
        }

        // Sync and reopen the manager so it reflects the new capability state.
        LooterCapability.syncPersistent(player);
        // Uses the mastered flag read before the action, the same one used to compute max.
        LooterSkill.openManager(player, instance, cap, mastered);
    }
}
