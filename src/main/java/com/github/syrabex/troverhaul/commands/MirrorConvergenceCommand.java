/*
 * Adds a "mirror" branch under "/troverhaul" for player sources only. Its two subcommands hand the
 * player to MirrorConvergenceProgress: "progress" shows progress, and "trial" attempts travel and
 * reports the outcome.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static-only holder scanned by the event bus so the mirror branch is registered with the
 * dispatcher.
 */
@EventBusSubscriber(modid = "troverhaul")
public final class MirrorConvergenceCommand {

    private MirrorConvergenceCommand() {
    }

    /**
     * The "trial" literal is wired to the travel handler. Its "troverhaul" root merges with the
     * roots that the other command classes register.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("troverhaul")
                .then(Commands.literal("mirror")
                        .requires(source -> source.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("progress")
                                .executes(MirrorConvergenceCommand::progress))
                        .then(Commands.literal("trial")
                                .executes(MirrorConvergenceCommand::travel))));
    }

    /**
     * Always returns 1, because all reporting happens inside sendProgress.
     */
    private static int progress(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        MirrorConvergenceProgress.sendProgress(
                context.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * The boolean from travelToTrial chooses between the failure and success messages. Passing
     * false to sendSuccess keeps the success from being broadcast to operators.
     */
    private static int travel(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!MirrorConvergenceProgress.travelToTrial(player)) {
            context.getSource().sendFailure(Component.translatable("troverhaul.mirror_convergence.travel_failed"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.mirror_convergence.travel_success"), false);
        return 1;
    }
}
