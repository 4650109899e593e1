/*
 * Registers a "/troverhaul family" command tree that lets a player open the family screen in one
 * of three modes or edit members of the family they own, and lets an operator remove a member from
 * another player's family. Opening and removal are handed to CarnationSkill. Role, permission and
 * ask edits share one path: find the caller's owned skill instance, check that the target is a
 * member, read that member's settings from FamilyData, change one field and save the result back.
 * Each handler returns 1 on success and 0 after sending a failure message, and Brigadier reports
 * that number as the command result.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Brigadier delivers the command registration event to the static handler below, so the class
 * needs no instance.
 */
@EventBusSubscriber(modid = "troverhaul")
public class FamilyCommand {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The bare "family" node has no player check, but open calls getPlayerOrException, so a
        // console source gets a command error there. The same applies to "remove" with one
        // argument. Adding the "owner" argument turns it into an operator removal that needs
        // permission level 2 but no player source.
        dispatcher.register(Commands.literal("troverhaul")
                .then(Commands.literal("family")
                        .executes(context -> open(context, OpenFamilyScreenPacket.ScreenMode.VIEW))
                        .then(Commands.literal("view").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> open(context, OpenFamilyScreenPacket.ScreenMode.VIEW)))
                        .then(Commands.literal("manage").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> open(context, OpenFamilyScreenPacket.ScreenMode.MANAGE)))
                        .then(Commands.literal("settings").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> open(context, OpenFamilyScreenPacket.ScreenMode.SETTINGS)))
                        .then(Commands.literal("command")
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(FamilyCommand::remove)
                                                .then(Commands.argument("owner", EntityArgument.player())
                                                        .requires(source -> source.hasPermission(2))
                                                        .executes(FamilyCommand::adminRemove))))
                                .then(Commands.literal("role").requires(source -> source.getEntity() instanceof ServerPlayer)
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("role", StringArgumentType.word())
                                                        .executes(FamilyCommand::role))))
                                .then(Commands.literal("permission").requires(source -> source.getEntity() instanceof ServerPlayer)
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("permission", StringArgumentType.word())
                                                        .then(Commands.argument("value", StringArgumentType.word())
                                                                .executes(FamilyCommand::permission)))))
                                .then(Commands.literal("ask").requires(source -> source.getEntity() instanceof ServerPlayer)
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("action", StringArgumentType.word())
                                                        .then(Commands.argument("value", StringArgumentType.word())
                                                                .executes(FamilyCommand::ask))))))));
    }

    /**
     * A false result from openFamilyManagementFor, for any reason, is reported to the caller as
     * not being a family owner.
     */
    private static int open(CommandContext<CommandSourceStack> context, OpenFamilyScreenPacket.ScreenMode mode) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!CarnationSkill.openFamilyManagementFor(player, mode)) {
            context.getSource().sendFailure(Component.translatable("troverhaul.command.family.not_owner"));
            return 0;
        }
        return 1;
    }

    /**
     * The caller is treated as the owner, so this only removes members from the caller's own
     * family. Any failure from removeFamilyMember is reported with the not_owner message.
     */
    private static int remove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        if (CarnationSkill.removeFamilyMember(owner, target.getUUID())) {
            context.getSource().sendSuccess(() -> Component.translatable("troverhaul.command.family.removed", target.getDisplayName()), false);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("troverhaul.command.family.not_owner"));
        return 0;
    }

    /**
     * Both players come from arguments and the source's own player is never read, so this also
     * works from the console or a command block.
     */
    private static int adminRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        ServerPlayer owner = EntityArgument.getPlayer(context, "owner");
        if (CarnationSkill.removeFamilyMember(owner, target.getUUID())) {
            // Passing true to sendSuccess also broadcasts the message to other operators and logs
            // it, unlike the player-run removal.
            context.getSource().sendSuccess(() -> Component.translatable("troverhaul.command.family.admin_removed", target.getDisplayName(), owner.getDisplayName()), true);
            return 1;
        }
        context.getSource().sendFailure(Component.translatable("troverhaul.command.family.not_member", target.getDisplayName(), owner.getDisplayName()));
        return 0;
    }

    private static int role(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        Optional<ManasSkillInstance> instance = CarnationSkill.getOwnedFamilyInstance(owner);
        // An instance that is missing and a target that is not a member both produce the same
        // not_owner failure, so the message does not say which check failed.
        if (instance.isEmpty() || !FamilyData.isMember(instance.get(), target.getUUID())) return fail(context);
        // The role word is passed as typed to Role.byName. No check follows, so how an unknown
        // word is handled depends on byName.
        FamilyData.Role role = FamilyData.Role.byName(StringArgumentType.getString(context, "role"));
        // The current settings are read with the target's UUID and profile name. withRole builds
        // the changed copy, and the change takes effect only through saveSettings.
        FamilyData.saveSettings(instance.get(), FamilyData.settings(instance.get(), target.getUUID(), target.getGameProfile().getName()).withRole(role));
        // role.name() is the enum constant's declared name, not the word the caller typed.
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.command.family.role", target.getDisplayName(), role.name()), false);
        return 1;
    }

    private static int permission(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        Optional<ManasSkillInstance> instance = CarnationSkill.getOwnedFamilyInstance(owner);
        if (instance.isEmpty() || !FamilyData.isMember(instance.get(), target.getUUID())) return fail(context);
        // The word is matched case-insensitively against the Permission constants. An unknown word
        // becomes null, which the next line turns into the generic not_owner failure.
        FamilyData.Permission permission = permission(StringArgumentType.getString(context, "permission"));
        if (permission == null) return fail(context);
        // Only true, on and yes count as true, so a mistyped value such as "ture" quietly sets the
        // flag to false.
        boolean value = bool(StringArgumentType.getString(context, "value"));
        FamilyData.saveSettings(instance.get(),
                FamilyData.settings(instance.get(), target.getUUID(), target.getGameProfile().getName()).withPermission(permission, value));
        // On success this returns 1 without sending any confirmation to the caller.
        return 1;
    }

    /**
     * Follows the same steps as permission, but the "action" word selects a Permission constant
     * that is stored through withAsk instead of withPermission.
     */
    private static int ask(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        Optional<ManasSkillInstance> instance = CarnationSkill.getOwnedFamilyInstance(owner);
        if (instance.isEmpty() || !FamilyData.isMember(instance.get(), target.getUUID())) return fail(context);
        FamilyData.Permission permission = permission(StringArgumentType.getString(context, "action"));
        if (permission == null) return fail(context);
        boolean value = bool(StringArgumentType.getString(context, "value"));
        FamilyData.saveSettings(instance.get(),
                FamilyData.settings(instance.get(), target.getUUID(), target.getGameProfile().getName()).withAsk(permission, value));
        return 1;
    }

    /**
     * Used by role, permission and ask for every failed check, including bad argument words.
     */
    private static int fail(CommandContext<CommandSourceStack> context) {
        context.getSource().sendFailure(Component.translatable("troverhaul.command.family.not_owner"));
        return 0;
    }

    /**
     * Upper-casing with Locale.ROOT keeps the lookup independent of the server's locale. For
     * example "xyz" is looked up as "XYZ", which avoids locale-specific case mapping of letters
     * such as i. valueOf throws for names that do not exist, and that exception becomes null here.
     */
    private static FamilyData.Permission permission(String value) {
        try {
            return FamilyData.Permission.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The comparison ignores case, so "YES" or "On" give true. Every other word gives false; there
     * is no error case.
     */
    private static boolean bool(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes");
    }
}
