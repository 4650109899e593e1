// Stand-in for Minecraft's ServerPlayer: a player on the server, with its server and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Set when the player connects (PlayerList.placeNewPlayer); null for a player with no client. */
    public ServerGamePacketListenerImpl connection;
    private Entity camera;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        // clientInformation is ignored here; Minecraft applies it to the player's options.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The name the tab list shows for this player; null shows the profile name. */
    private Component tabListDisplayName;

    /** Sends the message to the player's chat (nothing arrives when no client is connected). */
    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Sends the message to the player's chat, or to the action bar when overlay is true. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    /**
     * Opens the provider's menu: any open menu closes, the new one gets the next container id, and
     * the client is told to open its screen with the extra data written here.
     */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
                                          java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return java.util.OptionalInt.empty();
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(
                    menu.containerId, menu.getType(), provider.getDisplayName(), bytes));
        }
        return java.util.OptionalInt.of(menu.containerId);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Moves the player to the position in the given level, changing level when it differs. */
    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = level().dimension();
        if (newLevel != level()) {
            level().removeEntity(this);
            newLevel.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        changedDimension(from);
    }

    /** A change of dimension, however it came about, ends in PlayerChangedDimensionEvent. */
    @Override
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = level().dimension();
        Entity moved = super.changeDimension(transition);
        changedDimension(from);
        return moved;
    }

    private void changedDimension(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from) {
        if (from != level().dimension()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level().dimension()));
        }
    }

    /** The entity the player's view follows: itself unless set to another. */
    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    /** Makes the player's view follow the entity; null or the player itself returns the view. */
    public void setCamera(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** The player as a command source: at its position, with its operator permission level. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(server, serverLevel(), position(),
                server.getProfilePermissions(getGameProfile()), this);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    /** Switches the game mode and the abilities that go with it; false when it already was that mode. */
    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        // mayfly is never changed, and a spectator is not set flying, unlike Minecraft, which sets
        // both.
        getAbilities().instabuild = gameMode == GameType.CREATIVE;
        getAbilities().invulnerable = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        if (gameMode != GameType.CREATIVE && gameMode != GameType.SPECTATOR) {
            getAbilities().flying = false;
        }
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }
}
