/*
 * Registers the player-only "/troverhaul magicules" command tree and turns each subcommand into a
 * read or write against MagiculeExposureSystem, reporting results as translated chat messages.
 * Every handler goes through ensureEnabled, which takes the source entity as a player and checks
 * that the system is enabled for that player's level; if not, the source gets a failure message
 * and the handler returns 0. Status, area, sources and profile take a snapshot record and format
 * its numbers with formatDecimal or formatMagicules, while cleanse and contaminate need permission
 * level 2 and change the area at the player's block position. Each handler's return value is the
 * Brigadier result count: 1 or 0, or a count taken from the system.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.mechanics.magicule.MagiculeExposureSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static-only holder that the event bus scans, so onRegisterCommands runs whenever the server
 * builds its command dispatcher.
 */
@EventBusSubscriber(modid = "troverhaul")
public final class MagiculeCommand {

    private MagiculeCommand() {
    }

    /**
     * The requires guard on the "magicules" node makes every subcommand visible and runnable only
     * for sources whose entity is a ServerPlayer, so console and command-block sources never reach
     * the handlers. Other command classes also register a "troverhaul" literal, and Brigadier
     * merges their children under the one root node. "suppress" alone runs the same handler as
     * "suppress toggle". The cleanse radius is limited to 0..256 inclusive, and the contaminate
     * amount must be at least 0, before any handler runs.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("troverhaul")
                .then(Commands.literal("magicules")
                        .requires(source -> source.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("status")
                                .executes(MagiculeCommand::status))
                        .then(Commands.literal("area")
                                .executes(MagiculeCommand::area))
                        .then(Commands.literal("sources")
                                .executes(MagiculeCommand::sources))
                        .then(Commands.literal("profile")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .executes(MagiculeCommand::profile)))
                        .then(Commands.literal("cleanse")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 256))
                                        .executes(MagiculeCommand::cleanse)))
                        .then(Commands.literal("contaminate")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(MagiculeCommand::contaminate)))
                        .then(Commands.literal("suppress")
                                .executes(MagiculeCommand::toggle)
                                .then(Commands.literal("toggle")
                                        .executes(MagiculeCommand::toggle))
                                .then(Commands.literal("on")
                                        .executes(ctx -> setSuppressed(ctx, true)))
                                .then(Commands.literal("off")
                                        .executes(ctx -> setSuppressed(ctx, false))))));
    }

    /**
     * Returns 1 only when toggleSuppression reports success. The cast depends on the requires
     * guard having admitted only players.
     */
    private static int toggle(CommandContext<CommandSourceStack> ctx) {
        if (!ensureEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        return player != null && MagiculeExposureSystem.toggleSuppression(player) ? 1 : 0;
    }

    /**
     * The suppressed flag comes from the "on" or "off" literal, and the handler returns 1 only
     * when setSuppressed reports success.
     */
    private static int setSuppressed(CommandContext<CommandSourceStack> ctx, boolean suppressed) {
        if (!ensureEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        return player != null && MagiculeExposureSystem.setSuppressed(player, suppressed) ? 1 : 0;
    }

    /**
     * Sends two messages built from one snapshot, so both show values from the same moment. The
     * argument order must match the placeholders of each translation key. The second message is
     * aqua while suppression is on and gray while it is off.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) {
            return 0;
        }
        if (!ensureEnabled(ctx)) {
            return 0;
        }

        MagiculeExposureSystem.Snapshot snapshot = MagiculeExposureSystem.snapshot(player);
        player.sendSystemMessage(Component.translatable(
                "troverhaul.magicules.status",
                snapshot.profile(),
                MagiculeExposureSystem.formatDecimal(snapshot.density()),
                MagiculeExposureSystem.formatMagicules(snapshot.areaMagicules()),
                MagiculeExposureSystem.formatMagicules(snapshot.areaMaxMagicules()),
                MagiculeExposureSystem.formatDecimal(snapshot.environmentDensity()),
                snapshot.environmentContext(),
                MagiculeExposureSystem.formatDecimal(snapshot.selfDensityCredit()),
                MagiculeExposureSystem.formatDecimal(snapshot.leakedDensity()),
                MagiculeExposureSystem.formatDecimal(snapshot.contamination()),
                MagiculeExposureSystem.formatDecimal(snapshot.load()),
                MagiculeExposureSystem.formatDecimal(snapshot.deficit())
        ).withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.translatable(
                "troverhaul.magicules.status.suppression",
                snapshot.suppressed(),
                MagiculeExposureSystem.formatMagicules(snapshot.magicules()),
                MagiculeExposureSystem.formatMagicules(snapshot.suppressibleMagicules()),
                MagiculeExposureSystem.formatDecimal(snapshot.suppressionDrain())
        ).withStyle(snapshot.suppressed() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        return 1;
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException for a non-player source, and Brigadier
     * reports that to the source before the enabled check runs.
     */
    private static int area(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ensureEnabled(ctx)) {
            return 0;
        }
        MagiculeExposureSystem.AreaSnapshot snapshot = MagiculeExposureSystem.areaSnapshot(player);
        player.sendSystemMessage(Component.translatable(
                "troverhaul.magicules.area",
                snapshot.dimension(),
                snapshot.chunkX(),
                snapshot.chunkZ(),
                snapshot.biome(),
                snapshot.layer(),
                MagiculeExposureSystem.formatDecimal(snapshot.density()),
                snapshot.tier(),
                MagiculeExposureSystem.formatMagicules(snapshot.areaMagicules()),
                MagiculeExposureSystem.formatMagicules(snapshot.areaMaxMagicules()),
                MagiculeExposureSystem.formatDecimal(snapshot.environmentDensity()),
                MagiculeExposureSystem.formatDecimal(snapshot.regeneration()),
                MagiculeExposureSystem.formatDecimal(snapshot.selfDensityCredit()),
                MagiculeExposureSystem.formatDecimal(snapshot.leakedDensity())
        ).withStyle(ChatFormatting.DARK_AQUA));
        return 1;
    }

    private static int sources(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ensureEnabled(ctx)) {
            return 0;
        }

        // An empty list sends the "none" message and returns 0. Otherwise a header with the count
        // is followed by one gray line per source. For example, three sources produce a header
        // showing 3, three entry lines, and a result of 3.
        List<MagiculeExposureSystem.SourceSnapshot> sources = MagiculeExposureSystem.sourcesNear(player);
        if (sources.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.sources.none")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }

        player.sendSystemMessage(Component.translatable("troverhaul.magicules.sources.header", sources.size())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        for (MagiculeExposureSystem.SourceSnapshot source : sources) {
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.magicules.sources.entry",
                    source.name(),
                    source.entityType(),
                    MagiculeExposureSystem.formatDecimal(source.distance()),
                    MagiculeExposureSystem.formatMagicules(source.magicules()),
                    MagiculeExposureSystem.formatMagicules(source.leakedMagicules()),
                    MagiculeExposureSystem.formatDecimal(source.density()),
                    source.suppressed()
            ).withStyle(ChatFormatting.GRAY));
        }
        return sources.size();
    }

    /**
     * The single-entity argument is resolved first and throws if the selector matches nothing.
     * Only a LivingEntity has a profile snapshot, so any other entity, such as a dropped item,
     * gets the red "not_living" message and a result of 0.
     */
    private static int profile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(ctx, "entity");
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ensureEnabled(ctx)) {
            return 0;
        }

        if (entity instanceof LivingEntity living) {
            MagiculeExposureSystem.ProfileSnapshot snapshot = MagiculeExposureSystem.profileSnapshot(living);
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.magicules.profile",
                    living.getDisplayName(),
                    snapshot.profile(),
                    MagiculeExposureSystem.formatDecimal(snapshot.tolerance()),
                    MagiculeExposureSystem.formatDecimal(snapshot.magiculeNeed()),
                    snapshot.metabolizesMagicules(),
                    snapshot.nativeToDimension(),
                    MagiculeExposureSystem.formatDecimal(snapshot.contamination()),
                    MagiculeExposureSystem.formatDecimal(snapshot.load()),
                    MagiculeExposureSystem.formatDecimal(snapshot.deficit())
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
            return 1;
        }

        player.sendSystemMessage(Component.translatable("troverhaul.magicules.profile.not_living")
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * Cleanses around the player's block position in the player's current server level. The result
     * is whatever count cleanse returns, so a cleanse that touches nothing reads as result 0 even
     * though the confirmation message is still sent.
     */
    private static int cleanse(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ensureEnabled(ctx)) {
            return 0;
        }
        ServerLevel level = player.serverLevel();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        int affected = MagiculeExposureSystem.cleanse(level, player.blockPosition(), radius);
        player.sendSystemMessage(Component.translatable("troverhaul.magicules.cleanse", affected, radius)
                .withStyle(ChatFormatting.AQUA));
        return affected;
    }

    private static int contaminate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ensureEnabled(ctx)) {
            return 0;
        }
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        // The message shows the value returned by contaminate, not the requested amount. The
        // result is 1 only when that value is positive, so an amount of 0 gives 0.
        double added = MagiculeExposureSystem.contaminate(player.serverLevel(), player.blockPosition(), amount);
        player.sendSystemMessage(Component.translatable("troverhaul.magicules.contaminate",
                MagiculeExposureSystem.formatMagicules(added)).withStyle(ChatFormatting.DARK_PURPLE));
        return added > 0 ? 1 : 0;
    }

    /**
     * Shared gate for every handler: a missing player and a disabled level both produce the same
     * "disabled" failure and return false.
     */
    private static boolean ensureEnabled(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null || !MagiculeExposureSystem.isEnabled(player.level())) {
            ctx.getSource().sendFailure(Component.translatable("troverhaul.magicules.disabled"));
            return false;
        }
        return true;
    }
}
