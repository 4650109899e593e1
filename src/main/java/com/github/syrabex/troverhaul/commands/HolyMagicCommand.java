/*
 * Registers a Brigadier command tree under /troverhaul holy when the RegisterCommandsEvent fires.
 * Players use it to follow a registry deity or an online player patron, pray, check status,
 * renounce, ascend and grant grace access. Sources with permission level 2 can also disable,
 * enable, migrate, assign and add faith. Each executor reads its arguments, passes state changes
 * to HolyFaithService or the server-wide HolyFaithData, and reports back with translatable keys.
 * Failures go through fail, which returns 0 so the dispatcher counts the command as unsuccessful.
 * Every deity-name argument shares one suggestion provider built from HolyDeityRegistry.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityDefinition;
import com.github.syrabex.troverhaul.mechanics.holy.HolyDeityRegistry;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithData;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithRank;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithService;
import com.github.syrabex.troverhaul.mechanics.holy.HolySpellProgression;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player and admin holy-faith command tree. */
@EventBusSubscriber(modid = "troverhaul")
public final class HolyMagicCommand {

    /**
     * Only static handlers live here, and nothing in the class creates an instance.
     */
    private HolyMagicCommand() {
    }

    /**
     * The whole tree is rebuilt on each event. The admin branch is built first because it is
     * attached under holy, so its full paths read /troverhaul holy admin <action>.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin");
        // The requirement sits on the admin node, so it also guards every subcommand beneath it.
        // Sources below permission level 2 can neither see nor run them.
        admin.requires(source -> source.hasPermission(2));
        // Disable and enable share one executor and differ only in the flag they pass. The
        // suggestions are hints, so any typed word is still checked by HolyDeityRegistry.resolve.
        admin.then(Commands.literal("disable")
                .then(Commands.argument("deity", StringArgumentType.word())
                        .suggests(HolyMagicCommand::suggestSystemDeities)
                        .executes(context -> setDisabled(context, true))));
        admin.then(Commands.literal("enable")
                .then(Commands.argument("deity", StringArgumentType.word())
                        .suggests(HolyMagicCommand::suggestSystemDeities)
                        .executes(context -> setDisabled(context, false))));
        // Only the replacement is checked for existence in migrate. The old key is just
        // canonicalized, so a key that no longer resolves to a registry deity can still be
        // migrated away from.
        admin.then(Commands.literal("migrate")
                .then(Commands.argument("old", StringArgumentType.word())
                        .suggests(HolyMagicCommand::suggestSystemDeities)
                        .then(Commands.argument("replacement", StringArgumentType.word())
                                .suggests(HolyMagicCommand::suggestSystemDeities)
                                .executes(HolyMagicCommand::migrate))));
        // The target accepts any entity. Entities that are not LivingEntity are rejected inside
        // assign.
        admin.then(Commands.literal("assign")
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("deity", StringArgumentType.word())
                                .suggests(HolyMagicCommand::suggestSystemDeities)
                                .executes(HolyMagicCommand::assign))));
        // The amount has no bounds, so negative values reach HolyFaithData.addFaith unchanged.
        admin.then(Commands.literal("add_faith")
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(HolyMagicCommand::addFaith))));

        LiteralArgumentBuilder<CommandSourceStack> holy = Commands.literal("holy");
        holy.then(Commands.literal("deities").executes(HolyMagicCommand::listDeities));
        // Brigadier tries a literal child before an argument sibling. Input such as "follow player
        // Steve" therefore takes the patron branch and is not read as a deity named player.
        holy.then(Commands.literal("follow")
                .then(Commands.argument("deity", StringArgumentType.word())
                        .suggests(HolyMagicCommand::suggestSystemDeities)
                        .executes(HolyMagicCommand::followSystem))
                .then(Commands.literal("player")
                        .then(Commands.argument("patron", EntityArgument.player())
                                .executes(HolyMagicCommand::followPlayer))));
        holy.then(Commands.literal("pray").executes(HolyMagicCommand::pray));
        holy.then(Commands.literal("status").executes(HolyMagicCommand::status));
        holy.then(Commands.literal("renounce").executes(HolyMagicCommand::renounce));
        holy.then(Commands.literal("ascend").executes(HolyMagicCommand::ascend));
        // The patron is the executing player. The command toggles grace access for one follower
        // named as a player argument.
        holy.then(Commands.literal("patron")
                .then(Commands.literal("grace")
                        .then(Commands.argument("follower", EntityArgument.player())
                                .then(Commands.argument("allowed", BoolArgumentType.bool())
                                        .executes(HolyMagicCommand::setGraceAccess)))));
        holy.then(admin);

        event.getDispatcher().register(Commands.literal("troverhaul").then(holy));
    }

    /**
     * System deities are listed first, then player patrons, and the command returns 1 even when
     * both lists are empty. A system deity counts as active only when its definition is enabled
     * and the world data has not disabled it. For example, enabled=true with a world-level disable
     * shows as inactive.
     */
    private static int listDeities(CommandContext<CommandSourceStack> context) {
        HolyFaithData data = HolyFaithData.get(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.holy.deities.header"), false);
        for (HolyDeityDefinition definition : HolyDeityRegistry.all()) {
            // Active is computed into a local variable because the message supplier lambda needs
            // an effectively final value.
            boolean active = definition.enabled() && !data.isSystemDeityDisabled(definition.id());
            context.getSource().sendSuccess(() -> HolyMagicMessages.systemDeity(definition, active), false);
        }
        for (HolyFaithData.PatronRecord patron : data.patrons()) {
            context.getSource().sendSuccess(
                    () -> HolyMagicMessages.playerPatron(patron.name(), patron.id(), patron.active()), false);
        }
        return 1;
    }

    /**
     * getPlayerOrException throws for non-player sources such as the server console, so only
     * players can follow. An unknown name and a refusal by declareFaith both end with the same
     * failure key.
     */
    private static int followSystem(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        Optional<HolyDeityDefinition> deity = HolyDeityRegistry.resolve(StringArgumentType.getString(context, "deity"));
        if (deity.isEmpty()) {
            return fail(context, "troverhaul.holy.follow.failed");
        }

        ResourceLocation id = deity.get().id();
        // The registry id is turned into a storage key with systemKey. Player patrons are keyed by
        // UUID through playerKey instead.
        if (!HolyFaithService.declareFaith(player, HolyFaithData.systemKey(id))) {
            return fail(context, "troverhaul.holy.follow.failed");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("troverhaul.holy.follow.success", id.toString()), false);
        return 1;
    }

    /**
     * EntityArgument.player resolves only players currently online, so a patron must be logged in
     * to be followed this way.
     */
    private static int followPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerPlayer patron = EntityArgument.getPlayer(context, "patron");
        if (!HolyFaithService.declareFaith(player, HolyFaithData.playerKey(patron.getUUID()))) {
            return fail(context, "troverhaul.holy.follow.failed");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("troverhaul.holy.follow.success", patron.getDisplayName()), false);
        return 1;
    }

    private static int pray(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // pray packs several outcomes into one int: -2 means cooldown, any other negative means no
        // deity, and zero or more is the resulting faith. The -2 check must come first because the
        // general negative check would otherwise swallow it.
        int faith = HolyFaithService.pray(player);
        if (faith == -2) {
            return fail(context, "troverhaul.holy.pray.cooldown");
        }
        if (faith < 0) {
            return fail(context, "troverhaul.holy.pray.no_deity");
        }

        // Spell unlocks are resynced after a successful prayer so they match the new faith before
        // the rank is read for the reply.
        HolySpellProgression.syncUnlockedSpells(player);
        HolyFaithRank rank = HolyFaithService.rank(player.getServer(), player.getUUID());
        context.getSource().sendSuccess(() -> Component.translatable(
                "troverhaul.holy.pray.success", faith, rank.name()), false);
        return 1;
    }

    /**
     * The first line reports the follower's own record, with grace and computation looked up by
     * the followed deity key. A second line is added only when the player also has a patron record
     * of their own.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        HolyFaithData data = HolyFaithData.get(player.getServer());
        Optional<HolyFaithData.FollowerRecord> follower = data.follower(player.getUUID());
        if (follower.isEmpty()) {
            return fail(context, "troverhaul.holy.status.none");
        }

        HolyFaithData.FollowerRecord record = follower.get();
        HolyFaithRank rank = HolyFaithService.rank(player.getServer(), player.getUUID());
        double grace = HolyFaithService.availableGrace(player.getServer(), record.deityKey());
        double computation = HolyFaithService.networkComputation(player.getServer(), record.deityKey());
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.holy.status",
                record.deityKey(),
                record.faith(),
                rank.name(),
                HolyFaithService.hasActiveChannel(player),
                grace,
                computation), false);
        data.patron(player.getUUID()).ifPresent(patron -> context.getSource().sendSuccess(
                () -> Component.translatable("troverhaul.holy.status.patron",
                        patron.active(),
                        patron.grace(),
                        patron.maximumGrace()),
                false));
        return 1;
    }

    /**
     * removeFollower returns false when the player has no follower record, and that case reuses
     * the status "none" message.
     */
    private static int renounce(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!HolyFaithData.get(player.getServer()).removeFollower(player.getUUID())) {
            return fail(context, "troverhaul.holy.status.none");
        }
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.holy.renounce.success"), false);
        return 1;
    }

    /**
     * On failure the reply shows the configured minimum EP and magicule cost, not the specific
     * reason ascendPatron refused. Success is broadcast to admins because sendSuccess is called
     * with true.
     */
    private static int ascend(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!HolyFaithService.ascendPatron(player)) {
            context.getSource().sendFailure(Component.translatable("troverhaul.holy.ascend.failed",
                    HolyFaithService.config().patronMinimumEp,
                    HolyFaithService.config().patronAscensionMagiculeCost));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable("troverhaul.holy.ascend.success"), true);
        return 1;
    }

    /**
     * A false result from setGraceAccess is reported with the not_follower message. No state
     * change is reported in that case.
     */
    private static int setGraceAccess(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer patron = context.getSource().getPlayerOrException();
        ServerPlayer follower = EntityArgument.getPlayer(context, "follower");
        boolean allowed = BoolArgumentType.getBool(context, "allowed");
        if (!HolyFaithData.get(patron.getServer()).setGraceAccess(patron.getUUID(), follower.getUUID(), allowed)) {
            return fail(context, "troverhaul.holy.patron.not_follower");
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "troverhaul.holy.patron.grace", follower.getDisplayName(), allowed), false);
        return 1;
    }

    /**
     * Only registry deities can be toggled. The world-level flag is written while
     * definition.enabled is left untouched, and listDeities combines the two.
     */
    private static int setDisabled(CommandContext<CommandSourceStack> context, boolean disabled) {
        Optional<HolyDeityDefinition> deity = HolyDeityRegistry.resolve(
                StringArgumentType.getString(context, "deity"));
        if (deity.isEmpty()) {
            return fail(context, "troverhaul.holy.deity.unknown");
        }
        ResourceLocation id = deity.get().id();
        HolyFaithData.get(context.getSource().getServer()).setSystemDeityDisabled(id, disabled);
        context.getSource().sendSuccess(() -> Component.translatable(
                disabled ? "troverhaul.holy.deity.disabled" : "troverhaul.holy.deity.enabled", id.toString()), true);
        return 1;
    }

    /**
     * The migrated count is returned as the command result. A migration that moves nobody still
     * sends the success message but yields 0, which command blocks and execute store will see.
     */
    private static int migrate(CommandContext<CommandSourceStack> context) {
        String oldKey = HolyFaithService.canonicalDeityKey(StringArgumentType.getString(context, "old"));
        String replacement = HolyFaithService.canonicalDeityKey(StringArgumentType.getString(context, "replacement"));
        if (!HolyFaithService.deityExists(context.getSource().getServer(), replacement)) {
            return fail(context, "troverhaul.holy.deity.unknown");
        }
        int migrated = HolyFaithData.get(context.getSource().getServer()).migrateDeity(oldKey, replacement);
        context.getSource().sendSuccess(() -> Component.translatable(
                "troverhaul.holy.deity.migrated", migrated, oldKey, replacement), true);
        return migrated;
    }

    /**
     * The deity key is canonicalized but not validated here, so declareFaith decides whether it is
     * accepted. The target can be any living entity, not just a player.
     */
    private static int assign(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "target");
        String deity = HolyFaithService.canonicalDeityKey(StringArgumentType.getString(context, "deity"));
        if (!(entity instanceof LivingEntity living) || !HolyFaithService.declareFaith(living, deity)) {
            return fail(context, "troverhaul.holy.follow.failed");
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "troverhaul.holy.follow.assigned", living.getDisplayName(), deity), true);
        return 1;
    }

    /**
     * Faith can only be added to an existing follower. A non-living target and a target with no
     * record share the same failure key. The reply shows the total returned by addFaith, not the
     * amount added.
     */
    private static int addFaith(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "target");
        if (!(entity instanceof LivingEntity living)) {
            return fail(context, "troverhaul.holy.status.none");
        }
        HolyFaithData data = HolyFaithData.get(context.getSource().getServer());
        if (data.follower(living.getUUID()).isEmpty()) {
            return fail(context, "troverhaul.holy.status.none");
        }
        int faith = data.addFaith(living.getUUID(), IntegerArgumentType.getInteger(context, "amount"));
        context.getSource().sendSuccess(() -> Component.translatable(
                "troverhaul.holy.faith.changed", living.getDisplayName(), faith), true);
        return 1;
    }

    /**
     * Returning 0 marks the command as failed for Brigadier result consumers.
     */
    private static int fail(CommandContext<CommandSourceStack> context, String key) {
        context.getSource().sendFailure(Component.translatable(key));
        return 0;
    }

    /**
     * Every registry id is suggested in full. Ids in the troverhaul namespace also get their bare
     * path, so troverhaul:example offers both "troverhaul:example" and "example".
     * SharedSuggestionProvider.suggest then keeps only the entries that match what has been typed.
     */
    private static CompletableFuture<Suggestions> suggestSystemDeities(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        ArrayList<String> suggestions = new ArrayList<>();
        for (HolyDeityDefinition deity : HolyDeityRegistry.all()) {
            suggestions.add(deity.id().toString());
            if ("troverhaul".equals(deity.id().getNamespace())) {
                suggestions.add(deity.id().getPath());
            }
        }
        return SharedSuggestionProvider.suggest(suggestions, builder);
    }
}
