/*
 * Builds the permission-gated "/troverhaul overrides" command tree when commands are registered
 * and routes each subcommand to one static handler in this class. The list, info and status
 * handlers only read SkillOverrideManager and SkillRedirectionHandler and answer with a single
 * multi-line chat message, while reset clears both of them. The mode, whitelist, blacklist and
 * specific handlers first need a running server from the command source and then pass the change
 * or query to SkillOverrideGameruleManager. Each handler returns 0 only when it stops on early
 * input or server validation, and 1 otherwise.
 */
package com.github.syrabex.troverhaul.commands;

import com.github.syrabex.troverhaul.compatibility.SkillOverrideGameruleManager;
import com.github.syrabex.troverhaul.compatibility.SkillOverrideManager;
import com.github.syrabex.troverhaul.compatibility.SkillRedirectionHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Command system for debugging and managing skill overrides.
 * Provides commands to inspect current overrides, conflicts, and system status.
 */
@EventBusSubscriber(modid = "troverhaul")
public class SkillOverrideCommand {

    /**
     * Runs on the NeoForge event bus through the class-level subscriber annotation, so no manual
     * registration is needed; it builds the whole tree on the dispatcher the event supplies.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check sits on the "overrides" node, so every subcommand below it inherits
        // level 2 and is hidden from lower sources. The bare "troverhaul" root has no requirement.
        // Each string() argument reads one unquoted word or a quoted string, so a namespaced ID
        // containing a colon has to be quoted to reach the handler whole.
        dispatcher.register(Commands.literal("troverhaul")
                .then(Commands.literal("overrides")
                        .requires(source -> source.hasPermission(2)) // Level 2 permission required

                        .then(Commands.literal("list")
                                .executes(SkillOverrideCommand::listOverrides))

                        .then(Commands.literal("info")
                                .then(Commands.argument("skill", StringArgumentType.string())
                                        .executes(SkillOverrideCommand::getSkillInfo)))

                        .then(Commands.literal("status")
                                .executes(SkillOverrideCommand::getStatus))

                        .then(Commands.literal("reset")
                                .executes(SkillOverrideCommand::resetOverrides))
                        
                        .then(Commands.literal("mode")
                                .then(Commands.argument("mode", StringArgumentType.string())
                                        .executes(SkillOverrideCommand::setMode)))
                        
                        .then(Commands.literal("whitelist")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("mod", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::addToWhitelist)))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("mod", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::removeFromWhitelist)))
                                .then(Commands.literal("list")
                                        .executes(SkillOverrideCommand::listWhitelist)))
                        
                        .then(Commands.literal("blacklist")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("mod", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::addToBlacklist)))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("mod", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::removeFromBlacklist)))
                                .then(Commands.literal("list")
                                        .executes(SkillOverrideCommand::listBlacklist)))
                        
                        .then(Commands.literal("specific")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("skill", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::addSpecificOverride)))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("skill", StringArgumentType.string())
                                                .executes(SkillOverrideCommand::removeSpecificOverride)))
                                .then(Commands.literal("list")
                                        .executes(SkillOverrideCommand::listSpecificOverrides)))));
    }

    /**
     * Prints every detected conflict tagged by whether it is also in the overridden set, then the
     * applied mappings. For example, conflicts {a:x, b:y}, overrides {a:x} and a mapping a:x→c:x
     * give "a:x (✓ OVERRIDDEN)", "b:y (✗ NOT OVERRIDDEN)" and then "a:x → c:x".
     */
    private static int listOverrides(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Set<ResourceLocation> conflicts = SkillOverrideManager.getDetectedConflicts();
        Set<ResourceLocation> overrides = SkillOverrideManager.getOverriddenSkills();

        MutableComponent message = Component.literal("=== Skill Override Status ===\n");

        // With no conflicts a single line replaces the whole conflict section, but the
        // applied-overrides section below is still evaluated independently.
        if (conflicts.isEmpty()) {
            message.append("No skill conflicts detected.\n");
        } else {
            message.append("Detected conflicts (" + conflicts.size() + "):\n");
            for (ResourceLocation conflict : conflicts) {
                boolean isOverridden = overrides.contains(conflict);
                String status = isOverridden ? "✓ OVERRIDDEN" : "✗ NOT OVERRIDDEN";
                message.append("  " + conflict + " (" + status + ")\n");
            }
        }

        if (!overrides.isEmpty()) {
            message.append("\nApplied overrides:\n");
            for (ResourceLocation override : overrides) {
                // The mapping table is fetched again for each overridden skill. A skill in the
                // overridden set with no mapping entry is skipped silently rather than shown with
                // an empty target.
                ResourceLocation replacement = SkillOverrideManager.getOverrideMappings().get(override);
                if (replacement != null) {
                    message.append("  " + override + " → " + replacement + "\n");
                }
            }
        }

        // The message is fully built before this call, so the supplier only hands it over; false
        // keeps the output to the caller instead of echoing it to other operators.
        source.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Reports three independent facts about one skill ID (override, redirection and conflict),
     * each looked up against the same parsed location so the sections always refer to the same
     * key.
     */
    private static int getSkillInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String skillName = StringArgumentType.getString(context, "skill");

        // tryParse puts an ID without a colon into the default "minecraft" namespace, so typing
        // fireball looks up minecraft:fireball, not a mod's skill.
        ResourceLocation skillLocation = ResourceLocation.tryParse(skillName);
        // Input that tryParse rejects is not refused here, unlike in the specific add and remove
        // handlers. It is retried under the "unknown" namespace so the lookups still run.
        if (skillLocation == null) {
            skillLocation = ResourceLocation.fromNamespaceAndPath("unknown", skillName);
        }

        MutableComponent message = Component.literal("=== Skill Info: " + skillName + " ===\n");

        // The replacement line is printed only when the mapping table has an entry. An overridden
        // skill without one shows just the status line.
        if (SkillOverrideManager.isOverridden(skillLocation)) {
            message.append("Status: OVERRIDDEN\n");
            ResourceLocation replacement = SkillOverrideManager.getOverrideMappings().get(skillLocation);
            if (replacement != null) {
                message.append("Replacement: " + replacement + "\n");
            }
        } else {
            message.append("Status: NOT OVERRIDDEN\n");
        }

        if (SkillRedirectionHandler.isRedirected(skillLocation)) {
            message.append("Redirection: ACTIVE\n");
            // An empty Optional adds nothing, so an active redirection can appear without a
            // "Redirected to" line.
            SkillRedirectionHandler.getRedirectedLocation(skillLocation)
                    .ifPresent(redirected -> message.append("Redirected to: " + redirected + "\n"));
        } else {
            message.append("Redirection: NONE\n");
        }

        // Check for conflicts
        Set<ResourceLocation> conflicts = SkillOverrideManager.getDetectedConflicts();
        if (conflicts.contains(skillLocation)) {
            message.append("Conflict: DETECTED\n");
        } else {
            message.append("Conflict: NONE\n");
        }

        source.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Summarises counts only. "System enabled" is derived purely from whether any conflict exists,
     * not from the override mode set through the mode subcommand.
     */
    private static int getStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        Set<ResourceLocation> conflicts = SkillOverrideManager.getDetectedConflicts();
        Set<ResourceLocation> overrides = SkillOverrideManager.getOverriddenSkills();

        MutableComponent message = Component.literal("=== Override System Status ===\n");
        message.append("Conflicts detected: " + conflicts.size() + "\n");
        message.append("Overrides applied: " + overrides.size() + "\n");
        message.append("System enabled: " + (conflicts.size() > 0 ? "YES" : "NO") + "\n");

        // The guard keeps the rate from being computed with a zero divisor, which in double
        // arithmetic would print NaN or Infinity. Example: 3 overrides over 4 conflicts gives 3 /
        // 4 × 100 = "75.0%".
        if (!conflicts.isEmpty()) {
            message.append("Conflict rate: " + String.format("%.1f%%", (double) overrides.size() / conflicts.size() * 100) + "\n");
        }

        source.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Clears the override manager first and then the redirection handler. The mode, whitelist,
     * blacklist and specific lists kept through SkillOverrideGameruleManager are not touched by
     * this command.
     */
    private static int resetOverrides(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        SkillOverrideManager.reset();
        SkillRedirectionHandler.clearRedirections();

        // true broadcasts the notice to other operators, since this changes shared state rather
        // than only reading it.
        source.sendSuccess(() -> Component.literal("All skill overrides have been reset."), true);
        return 1;
    }
    
    /**
     * Takes the mode as a string and validates it by hand, so both bad formats and out-of-range
     * values get their own failure messages.
     */
    private static int setMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String modeStr = StringArgumentType.getString(context, "mode");
        
        MinecraftServer server = source.getServer();
        // The server check comes before parsing, so without a server even an invalid mode reports
        // "Server not available".
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        int mode;
        try {
            mode = Integer.parseInt(modeStr);
            // Accepted values are 0 through 4 inclusive. "5" or "-1" fail this check, while "abc"
            // or "2.5" throw and fall to the catch below.
            if (mode < 0 || mode > 4) {
                source.sendFailure(Component.literal("Mode must be 0-4"));
                return 0;
            }
        } catch (NumberFormatException e) {
            source.sendFailure(Component.literal("Mode must be a number (0-4)"));
            return 0;
        }
        
        SkillOverrideGameruleManager.setOverrideMode(server, mode);
        source.sendSuccess(() -> Component.literal("Override mode set to " + mode), true);
        return 1;
    }
    
    /**
     * The mod ID is passed on as the raw string with no format check. The manager's boolean result
     * only picks between the success and failure messages; the command still returns 1 when the
     * manager reports failure.
     */
    private static int addToWhitelist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String modId = StringArgumentType.getString(context, "mod");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.addToWhitelist(modId, server)) {
            source.sendSuccess(() -> Component.literal("Added " + modId + " to whitelist"), true);
        } else {
            source.sendFailure(Component.literal("Failed to add " + modId + " to whitelist"));
        }
        
        return 1;
    }
    
    /**
     * Mirrors addToWhitelist. A false result from the manager is reported as a failure message,
     * but the command result stays 1.
     */
    private static int removeFromWhitelist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String modId = StringArgumentType.getString(context, "mod");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.removeFromWhitelist(modId, server)) {
            source.sendSuccess(() -> Component.literal("Removed " + modId + " from whitelist"), true);
        } else {
            source.sendFailure(Component.literal("Failed to remove " + modId + " from whitelist"));
        }
        
        return 1;
    }
    
    /**
     * Reads the current whitelist from the server-side manager; the joined output follows whatever
     * iteration order the returned set has.
     */
    private static int listWhitelist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        Set<String> whitelist = SkillOverrideGameruleManager.getWhitelist(server);
        if (whitelist.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Whitelist is empty"), false);
        } else {
            source.sendSuccess(() -> Component.literal("Whitelist: " + String.join(", ", whitelist)), false);
        }
        
        return 1;
    }
    
    /**
     * Same flow as addToWhitelist, applied to the blacklist: server check, unvalidated mod ID,
     * then a message chosen by the manager's boolean.
     */
    private static int addToBlacklist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String modId = StringArgumentType.getString(context, "mod");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.addToBlacklist(modId, server)) {
            source.sendSuccess(() -> Component.literal("Added " + modId + " to blacklist"), true);
        } else {
            source.sendFailure(Component.literal("Failed to add " + modId + " to blacklist"));
        }
        
        return 1;
    }
    
    /**
     * Mirrors addToBlacklist for removal; only the message differs between the manager's true and
     * false results.
     */
    private static int removeFromBlacklist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String modId = StringArgumentType.getString(context, "mod");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.removeFromBlacklist(modId, server)) {
            source.sendSuccess(() -> Component.literal("Removed " + modId + " from blacklist"), true);
        } else {
            source.sendFailure(Component.literal("Failed to remove " + modId + " from blacklist"));
        }
        
        return 1;
    }
    
    /**
     * The empty case gets its own message so a cleared blacklist is not shown as "Blacklist: "
     * with nothing after it.
     */
    private static int listBlacklist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        Set<String> blacklist = SkillOverrideGameruleManager.getBlacklist(server);
        if (blacklist.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Blacklist is empty"), false);
        } else {
            source.sendSuccess(() -> Component.literal("Blacklist: " + String.join(", ", blacklist)), false);
        }
        
        return 1;
    }
    
    /**
     * Unlike mod IDs, a skill ID must parse as a resource location before the manager is called; a
     * bare name such as fireball is stored as minecraft:fireball.
     */
    private static int addSpecificOverride(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String skillId = StringArgumentType.getString(context, "skill");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        ResourceLocation skillLocation = ResourceLocation.tryParse(skillId);
        if (skillLocation == null) {
            source.sendFailure(Component.literal("Invalid skill ID format: " + skillId));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.addSpecificOverride(skillLocation, server)) {
            // The message echoes the text as typed, so it can differ from the stored,
            // namespace-filled location.
            source.sendSuccess(() -> Component.literal("Added " + skillId + " to specific overrides"), true);
        } else {
            source.sendFailure(Component.literal("Failed to add " + skillId + " to specific overrides"));
        }
        
        return 1;
    }
    
    /**
     * Uses the same parse rules as addSpecificOverride, so removal has to name the same namespace
     * the entry was added under, including the default "minecraft" one.
     */
    private static int removeSpecificOverride(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String skillId = StringArgumentType.getString(context, "skill");
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        ResourceLocation skillLocation = ResourceLocation.tryParse(skillId);
        if (skillLocation == null) {
            source.sendFailure(Component.literal("Invalid skill ID format: " + skillId));
            return 0;
        }
        
        if (SkillOverrideGameruleManager.removeSpecificOverride(skillLocation, server)) {
            source.sendSuccess(() -> Component.literal("Removed " + skillId + " from specific overrides"), true);
        } else {
            source.sendFailure(Component.literal("Failed to remove " + skillId + " from specific overrides"));
        }
        
        return 1;
    }
    
    /**
     * Lists the specific overrides kept for this server, with an explicit message for the empty
     * set.
     */
    private static int listSpecificOverrides(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal("Server not available"));
            return 0;
        }
        
        Set<ResourceLocation> specificOverrides = SkillOverrideGameruleManager.getSpecificOverrides(server);
        if (specificOverrides.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No specific overrides"), false);
        } else {
            // Each location is rendered with toString, which gives namespace:path form, and the
            // entries are joined with commas in the set's iteration order.
            source.sendSuccess(() -> Component.literal("Specific overrides: " + 
                specificOverrides.stream().map(ResourceLocation::toString).collect(Collectors.joining(", "))), false);
        }
        
        return 1;
    }
}
