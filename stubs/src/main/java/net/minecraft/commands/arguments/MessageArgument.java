// Stand-in for Minecraft's MessageArgument: the rest of the input as a chat message.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class MessageArgument implements ArgumentType<MessageArgument.Message> {
    public static MessageArgument message() {
        return new MessageArgument();
    }

    /** The message as typed, as chat text. */
    public static Component getMessage(CommandContext<CommandSourceStack> context, String name) {
        // Selectors in the text stay as typed; Minecraft puts the names of the entities they pick
        // in their place.
        return Component.literal(context.getArgument(name, Message.class).text());
    }

    /** Takes everything left of the input. */
    @Override
    public Message parse(StringReader reader) {
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return new Message(text);
    }

    /** A parsed message: its text. */
    public record Message(String text) {
    }
}
