/*
 * Registers "/troverhaul transmit" with chat and announce branches, each either aimed at every
 * online subordinate or at a player selector filtered down to subordinates. The four handlers
 * differ only in where recipients come from and in the general flag, then hand off to
 * startManipulatorChat or sendManipulatorAnnouncement. Both of those run the same checks in the
 * same order: the sender has the Manipulator skill, the normalized message is not null, at least
 * one recipient is left, and the transmit cost is paid. Only then do they build a general channel
 * for the "all" variants or a group channel for the "targets" variants and send the message, and
 * chat also opens the channel for the sender first.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.ManipulatorChatHistoryData;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Lets a Manipulator send chat messages or announcements to subordinates.
 *
 * <pre>
 * /troverhaul transmit chat all &lt;message...&gt;      (every subordinate)
 * /troverhaul transmit chat targets &lt;targets&gt; &lt;message...&gt; (specific targets)
 * /troverhaul transmit announce all &lt;message...&gt;
 * /troverhaul transmit announce targets &lt;targets&gt; &lt;message...&gt;
 * </pre>
 */
@EventBusSubscriber(modid = "troverhaul")
public class ManipulatorTransmitCommand {

    /**
     * The requires guard admits only player sources. MessageArgument reads the rest of the input,
     * so it sits last in every branch, and EntityArgument.players() limits the targets selector to
     * players.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("troverhaul")
                .then(Commands.literal("transmit")
                        .requires(source -> source.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("chat")
                                .then(Commands.literal("all")
                                        .then(Commands.argument("message", MessageArgument.message())
                                                .executes(ManipulatorTransmitCommand::transmitChatAll)))
                                .then(Commands.literal("targets")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("message", MessageArgument.message())
                                                        .executes(ManipulatorTransmitCommand::transmitChatTargets)))))
                        .then(Commands.literal("announce")
                                .then(Commands.literal("all")
                                        .then(Commands.argument("message", MessageArgument.message())
                                                .executes(ManipulatorTransmitCommand::transmitAnnounceAll)))
                                .then(Commands.literal("targets")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("message", MessageArgument.message())
                                                        .executes(ManipulatorTransmitCommand::transmitAnnounceTargets)))))));
    }

    /**
     * Recipients are every online player that isSubordinate accepts for this manipulator, which
     * can be none at all.
     */
    private static int transmitChatAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer manipulator = ctx.getSource().getPlayerOrException();
        String message = MessageArgument.getMessage(ctx, "message").getString();
        List<ServerPlayer> recipients = manipulator.server.getPlayerList().getPlayers().stream()
                .filter(sp -> ManipulatorSkill.isManipulatorSubordinate(manipulator, sp))
                .toList();
        return startManipulatorChat(manipulator, recipients, message, true);
    }

    /**
     * Selected players who are not subordinates are dropped without notice. If all of them are
     * dropped, the shared helper reports "none" and nothing is charged.
     */
    private static int transmitChatTargets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer manipulator = ctx.getSource().getPlayerOrException();
        String message = MessageArgument.getMessage(ctx, "message").getString();
        Collection<ServerPlayer> selected = EntityArgument.getPlayers(ctx, "targets");
        List<ServerPlayer> recipients = selected.stream()
                .filter(sp -> ManipulatorSkill.isManipulatorSubordinate(manipulator, sp))
                .toList();
        return startManipulatorChat(manipulator, recipients, message, false);
    }

    /**
     * Same recipient selection as transmitChatAll, but the result is sent as an announcement.
     */
    private static int transmitAnnounceAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer manipulator = ctx.getSource().getPlayerOrException();
        String message = MessageArgument.getMessage(ctx, "message").getString();
        List<ServerPlayer> recipients = manipulator.server.getPlayerList().getPlayers().stream()
                .filter(sp -> ManipulatorSkill.isManipulatorSubordinate(manipulator, sp))
                .toList();
        return sendManipulatorAnnouncement(manipulator, recipients, message, true);
    }

    /**
     * Same selector filtering as transmitChatTargets, but the result is sent as an announcement.
     */
    private static int transmitAnnounceTargets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer manipulator = ctx.getSource().getPlayerOrException();
        String message = MessageArgument.getMessage(ctx, "message").getString();
        Collection<ServerPlayer> selected = EntityArgument.getPlayers(ctx, "targets");
        List<ServerPlayer> recipients = selected.stream()
                .filter(sp -> ManipulatorSkill.isManipulatorSubordinate(manipulator, sp))
                .toList();
        return sendManipulatorAnnouncement(manipulator, recipients, message, false);
    }

    /**
     * Each rejection returns 0 before payForManipulatorTransmit, so the cost is only charged once
     * the skill, the message and the recipients have all passed. The result is 1 only if
     * sendMessage succeeds after payment.
     */
    private static int startManipulatorChat(ServerPlayer manipulator, List<ServerPlayer> recipients,
                                            String message, boolean general) {
        if (!ManipulatorSkill.hasManipulator(manipulator)) {
            manipulator.sendSystemMessage(Component.translatable("troverhaul.transmit.requires_manipulator"));
            return 0;
        }
        // A null result from normalizeTransmitMessage is treated as an empty message and stops the
        // command with a plain literal error.
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        if (cleanMessage == null) {
            manipulator.sendSystemMessage(Component.literal("Message cannot be empty."));
            return 0;
        }
        if (recipients.isEmpty()) {
            manipulator.sendSystemMessage(Component.translatable("troverhaul.manipulator.transmit.none"));
            return 0;
        }
        if (!ManipulatorSkill.payForManipulatorTransmit(manipulator, null)) {
            return 0;
        }
        // "all" commands pass general = true and get the general channel, while "targets" commands
        // get a group channel built from the filtered recipients.
        ManipulatorChatHistoryData.Channel channel = general
                ? ManipulatorChatSession.generalChannel(manipulator, recipients)
                : ManipulatorChatSession.groupChannel(manipulator, recipients);
        // Opening the channel for the sender is the only step that separates chat from an
        // announcement.
        ManipulatorChatSession.openFor(channel, manipulator);
        return ManipulatorChatSession.sendMessage(channel.id(), manipulator, cleanMessage) ? 1 : 0;
    }

    /**
     * Runs the same checks and payment as startManipulatorChat, but sends into the channel without
     * calling openFor for the sender.
     */
    private static int sendManipulatorAnnouncement(ServerPlayer manipulator, List<ServerPlayer> recipients,
                                                   String message, boolean general) {
        if (!ManipulatorSkill.hasManipulator(manipulator)) {
            manipulator.sendSystemMessage(Component.translatable("troverhaul.transmit.requires_manipulator"));
            return 0;
        }
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        if (cleanMessage == null) {
            manipulator.sendSystemMessage(Component.literal("Message cannot be empty."));
            return 0;
        }
        if (recipients.isEmpty()) {
            manipulator.sendSystemMessage(Component.translatable("troverhaul.manipulator.transmit.none"));
            return 0;
        }
        if (!ManipulatorSkill.payForManipulatorTransmit(manipulator, null)) {
            return 0;
        }
        ManipulatorChatHistoryData.Channel channel = general
                ? ManipulatorChatSession.generalChannel(manipulator, recipients)
                : ManipulatorChatSession.groupChannel(manipulator, recipients);
        return ManipulatorChatSession.sendMessage(channel.id(), manipulator, cleanMessage) ? 1 : 0;
    }

}
