// Stand-in for Minecraft's GameRuleCommand: "/gamerule <rule>" shows a rule's value and "/gamerule <rule> <value>" sets it (boolean and integer rules), at permission level 2.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    /** One literal per rule registered so far, each with a value argument of the rule's kind. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule")
                .requires(source -> source.hasPermission(2));
        GameRules.visitRules((key, sample) -> {
            ArgumentType<?> type = sample instanceof GameRules.BooleanValue ? BoolArgumentType.bool() : IntegerArgumentType.integer();
            gamerule.then(Commands.literal(key.getId())
                    .executes(context -> query(context, key))
                    .then(Commands.argument("value", type).executes(context -> set(context, key))));
        });
        dispatcher.register(gamerule);
    }

    private static int query(CommandContext<CommandSourceStack> context, GameRules.Key<?> key) {
        GameRules.Value<?> rule = context.getSource().getServer().getGameRules().getRule(cast(key));
        context.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.query", key.getId(), rule.serialize()), false);
        return rule instanceof GameRules.IntegerValue value ? value.get() : rule instanceof GameRules.BooleanValue value && value.get() ? 1 : 0;
    }

    private static int set(CommandContext<CommandSourceStack> context, GameRules.Key<?> key) {
        CommandSourceStack source = context.getSource();
        GameRules.Value<?> rule = source.getServer().getGameRules().getRule(cast(key));
        if (rule instanceof GameRules.BooleanValue value) {
            value.set(BoolArgumentType.getBool(context, "value"), source.getServer());
        } else if (rule instanceof GameRules.IntegerValue value) {
            value.set(IntegerArgumentType.getInteger(context, "value"), source.getServer());
        }
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", key.getId(), rule.serialize()), true);
        // Always 1 here, while the game's command returns the rule's command result: the integer
        // value, or 1 or 0 for a boolean.
        return 1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GameRules.Key cast(GameRules.Key<?> key) {
        return key;
    }
}
