// Stand-in for Minecraft's GameModeCommand: "/gamemode <mode>" sets the player's own game mode, at permission level 2.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public final class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode")
                .requires(source -> source.hasPermission(2));
        for (GameType type : GameType.values()) {
            gamemode.then(Commands.literal(type.name().toLowerCase(Locale.ROOT)).executes(context -> set(context, type)));
        }
        dispatcher.register(gamemode);
    }

    private static int set(CommandContext<CommandSourceStack> context, GameType type) throws CommandSyntaxException {
        if (!context.getSource().getPlayerOrException().setGameMode(type)) {
            return 0;
        }
        Component mode = Component.translatable("gameMode." + type.name().toLowerCase(Locale.ROOT));
        context.getSource().sendSuccess(() -> Component.translatable("commands.gamemode.success.self", mode), true);
        return 1;
    }
}
