// Stand-in for Minecraft's ServerLevel: a dimension on the server; shares the server's scoreboard and game rules.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** Whether the level generates the overworld's terrain. */
    private final boolean overworldTerrain;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, dimension == Level.OVERWORLD);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean overworldTerrain) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.overworldTerrain = overworldTerrain;
        if (overworldTerrain) {
            this.sharedSpawnPos = new net.minecraft.core.BlockPos(0, -60, 0);
        }
    }

    /**
     * The overworld's terrain is the game's flat preset: bedrock, two dirt and a grass layer from the
     * bottom. A level made with other terrain generates none (void).
     */
    @Override
    protected net.minecraft.world.level.block.state.BlockState generated(net.minecraft.core.BlockPos pos) {
        if (!overworldTerrain || pos.getY() < -64 || pos.getY() > -61) {
            return super.generated(pos);
        }
        net.minecraft.world.level.block.Block block = switch (pos.getY()) {
            case -64 -> net.minecraft.world.level.block.Blocks.BEDROCK;
            case -61 -> net.minecraft.world.level.block.Blocks.GRASS_BLOCK;
            default -> net.minecraft.world.level.block.Blocks.DIRT;
        };
        return block.defaultBlockState();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    /**
     * Sends a burst of particles to the players in this level (drawn by no one here); returns how
     * many players it was sent to.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
                                                                                    int count, double xDist, double yDist, double zDist, double speed) {
        // Counts every player here and sends nothing; Minecraft counts only the players in range
        // it sent to.
        return players().size();
    }

    /** The players in this level. */
    /**
     * Sets the weather: clearTime ticks of clear sky (when above 0), otherwise weatherTime ticks of
     * rain or thunder as given.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are ignored here; Minecraft stores them as the weather's
        // durations.
        setRaining(raining);
        setThundering(thundering);
    }

    /**
     * Adds the entity; every player here starts tracking it (the stand-in tracks the whole level,
     * not a view distance), and a player that joins starts tracking everything here.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) {
            return false;
        }
        for (ServerPlayer player : players()) {
            if (player != entity) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
            }
        }
        if (entity instanceof ServerPlayer joined) {
            for (Entity other : getAllEntities()) {
                if (other != joined) {
                    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(joined, other));
                }
            }
        }
        return true;
    }

    /** The entity leaves: EntityLeaveLevelEvent here, and the players' clients are told to drop it. */
    @Override
    protected void entityLeaving(Entity entity) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        for (ServerPlayer player : players()) {
            if (player != entity && player.connection != null) {
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }
    }

    /** Adds the entity (the stand-in has no riding, so there are no passengers to add with it). */
    public void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
    }

    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    private final List<ScheduledBlockTick> blockTicks = new ArrayList<>();
    private final net.minecraft.util.RandomSource blockTickRandom = net.minecraft.util.RandomSource.create();

    private record ScheduledBlockTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, long dueTime) {
    }

    /** Schedules the block's tick at the position after the delay (in game ticks). */
    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        synchronized (blockTicks) {
            blockTicks.add(new ScheduledBlockTick(pos.immutable(), block, getGameTime() + Math.max(0, delay)));
        }
    }

    /**
     * Runs the block ticks due by the current game time, each only while that block is still at its
     * position (the server's level tick calls this once per tick).
     */
    public void runBlockTicks() {
        List<ScheduledBlockTick> due = new ArrayList<>();
        synchronized (blockTicks) {
            for (java.util.Iterator<ScheduledBlockTick> it = blockTicks.iterator(); it.hasNext(); ) {
                ScheduledBlockTick tick = it.next();
                if (tick.dueTime() <= getGameTime()) {
                    due.add(tick);
                    it.remove();
                }
            }
        }
        for (ScheduledBlockTick tick : due) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), blockTickRandom);
            }
        }
    }

    /**
     * This level's saved data, kept under the server directory: data/ for the overworld,
     * dimensions/<namespace>/<path>/data/ for the others.
     */
    public synchronized DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            String folder = dimension().equals(Level.OVERWORLD)
                    ? "data"
                    : "dimensions/" + dimension().location().getNamespace() + "/" + dimension().location().getPath() + "/data";
            dataStorage = new DimensionDataStorage(server.getFile(folder), registryAccess());
        }
        return dataStorage;
    }
}
