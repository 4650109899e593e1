/*
 * Registers an `/imitator clear` command that any player can run to empty slots in their own
 * imitation library, either one slot or all of them. Each handler first makes sure the source is a
 * player and that the player has an `ImitationLibraryCapability`. It then nulls the slots and
 * reverts the disguise when needed. Last, it calls `syncPersistent` and reports back. Handlers
 * return 1 on success and 0 on any failure, and each failure also sends a message to the source.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationLibraryCapability;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitationSnapshots;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorRuntime;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "troverhaul")
public class ImitatorCommand {

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("imitator")
                // Permission level 0: available to every player.
                .requires(src -> src.hasPermission(0))

                .then(Commands.literal("clear")
                        // /imitator clear <slot>
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 24))
                                .executes(ImitatorCommand::clearSlot))

                        // /imitator clear all
                        .then(Commands.literal("all")
                                .executes(ImitatorCommand::clearAll))));
    }

    // -------------------------------------------------------------------------
    // /imitator clear <slot>
    // -------------------------------------------------------------------------

    private static int clearSlot(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The player types 1-based numbers, so `/imitator clear 3` targets index 2; the success
        // message adds the 1 back.
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1; // 1-indexed → 0-indexed

        ServerPlayer player;
        // A console or command block has no player, so the command fails here with 0 instead of
        // throwing.
        try {
            player = src.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            src.sendFailure(Component.literal("Command must be run by a player."));
            return 0;
        }

        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            src.sendFailure(Component.literal("Imitator library unavailable."));
            return 0;
        }
        // Needed because the argument range is fixed at 24 while the slot list size comes from the
        // capability; an index past the end is refused.
        if (slot < 0 || slot >= cap.getSlots().size()) {
            src.sendFailure(Component.literal("Invalid slot."));
            return 0;
        }

        // Captured before clearing because the check below needs the old object, and
        // `setSlot(slot, null)` makes it unreachable through the library.
        ImitationSnapshots.FormSlot previous = cap.getSlot(slot).orElse(null);
        cap.setSlot(slot, null);
        // The reference comparison reverts only when the active form is this exact slot object, so
        // clearing any other slot leaves the current disguise running.
        if (cap.getActive() != null
                && cap.getActive().formSlot != null
                && cap.getActive().formSlot == previous) {
            ImitatorRuntime.forceRevert(player, false);
        }

        // Runs after both the slot change and any revert, so the synced state includes both.
        ImitationLibraryCapability.syncPersistent(player);
        src.sendSuccess(() -> Component.literal("Cleared slot " + (slot + 1)), false);
        return 1;
    }

    // -------------------------------------------------------------------------
    // /imitator clear all
    // -------------------------------------------------------------------------

    private static int clearAll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();

        ServerPlayer player;
        try {
            player = src.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            src.sendFailure(Component.literal("Command must be run by a player."));
            return 0;
        }

        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) {
            src.sendFailure(Component.literal("Imitator library unavailable."));
            return 0;
        }

        // Loops over the library's current size rather than the 24 the argument allows.
        for (int i = 0; i < cap.getSlots().size(); i++) {
            cap.setSlot(i, null);
        }
        // Unlike `clearSlot`, this reverts without checking whether a form is active.
        ImitatorRuntime.forceRevert(player, false);

        ImitationLibraryCapability.syncPersistent(player);
        src.sendSuccess(() -> Component.literal("Cleared all imitation slots."), false);
        return 1;
    }
}
