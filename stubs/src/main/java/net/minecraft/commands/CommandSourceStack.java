// Stand-in for Minecraft's CommandSourceStack: who runs a command (an entity or the server console), where, at what permission level; its feedback reaches that entity or the console log and is recorded.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LogManager.getLogger("Commands");
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("A player is required to run this command here"));

    /** One message sent back to the source: its text, whether it reported success, and whether it went to operators too. */
    public record Feedback(Component message, boolean success, boolean broadcast) {
    }

    @Nullable
    private final MinecraftServer server;
    @Nullable
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    @Nullable
    private final Entity entity;
    private final String textName;
    private final Component displayName;
    private final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<>());

    /** A source at the position in the level; with no entity it is the console. */
    public CommandSourceStack(@Nullable MinecraftServer server, @Nullable ServerLevel level, Vec3 position,
                              int permissionLevel, @Nullable Entity entity) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.textName = entity == null ? "Server" : entity.getName().getString();
        this.displayName = entity == null ? Component.literal("Server") : entity.getDisplayName();
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    /** The source entity as a player, or null when it is none. */
    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    @Nullable
    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    @Nullable
    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                names.add(player.getGameProfile().getName());
            }
        }
        return names;
    }

    /**
     * Sends the message to the source; with broadcastToAdmins it also goes, as "[name: message]", to the
     * other operators online (and to the console when the source is an entity).
     */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean broadcastToAdmins) {
        // Always built, since feedback is recorded; Minecraft calls the supplier only when the
        // message goes somewhere.
        Component message = messageSupplier.get();
        feedback.add(new Feedback(message, true, broadcastToAdmins));
        deliver(message);
        if (broadcastToAdmins) {
            broadcastToAdmins(message);
        }
    }

    /** Sends the message to the source in red. */
    public void sendFailure(Component message) {
        feedback.add(new Feedback(message, false, false));
        deliver(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /** Everything this source was sent, in order. */
    public List<Feedback> getFeedback() {
        synchronized (feedback) {
            return List.copyOf(feedback);
        }
    }

    private void deliver(Component message) {
        if (entity != null) {
            entity.sendSystemMessage(message);
        } else {
            LOGGER.info(message.getString());
        }
    }

    private void broadcastToAdmins(Component message) {
        Component note = Component.literal("[").append(displayName.copy()).append(": ").append(message.copy()).append("]")
                .withStyle(ChatFormatting.GRAY);
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // No game rule gates this here; Minecraft sends it only while sendCommandFeedback
                // is on.
                if (player != entity && server.getProfilePermissions(player.getGameProfile()) >= 2) {
                    player.sendSystemMessage(note);
                }
            }
        }
        // Minecraft logs this only while logAdminCommands is on; here it always does.
        if (entity != null) {
            LOGGER.info(note.getString());
        }
    }
}
