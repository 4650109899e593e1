// Stand-in for Minecraft's Level: a dimension's side, registries, time, scoreboard, game rules and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private long gameTime;
    private Holder<Biome> biome;
    private final DamageSources damageSources = new DamageSources();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Plays a sound at the point for everyone near but the given player (nothing is heard in the stand-in). */
    public void playSound(@Nullable Player except, double x, double y, double z,
                          SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z,
                          Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player except, BlockPos pos,
                          SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    /** This level's damage type table and source factory. */
    public DamageSources damageSources() {
        return damageSources;
    }

    /** The server running this level, or null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // ---- time of day and weather ----

    private long dayTime;
    private boolean raining;
    private boolean thundering;

    /** Ticks into the day cycle (0 is sunrise, 24000 a whole day). */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day while the sun is up: the first 12000 ticks of each 24000-tick cycle. */
    public boolean isDay() {
        return Math.floorMod(dayTime, 24000L) < 12000L;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** A thunderstorm: thundering while it rains. */
    public boolean isThundering() {
        return raining && thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public abstract Scoreboard getScoreboard();

    public abstract GameRules getGameRules();

    // ---- entities ----

    /**
     * Puts the entity into this level; false when it is already here or, on the server, when a
     * listener cancels its EntityJoinLevelEvent.
     */
    public boolean addFreshEntity(Entity entity) {
        synchronized (entitiesById) {
            if (entitiesById.containsKey(entity.getId())) {
                return false;
            }
        }
        if (!isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        synchronized (entitiesById) {
            if (entitiesById.containsKey(entity.getId())) {
                return false;
            }
            entity.setLevel(this);
            entitiesById.put(entity.getId(), entity);
            return true;
        }
    }

    /** Takes the entity out of this level; a server level posts its EntityLeaveLevelEvent first. */
    public void removeEntity(Entity entity) {
        synchronized (entitiesById) {
            if (entitiesById.get(entity.getId()) != entity) {
                return;
            }
        }
        entityLeaving(entity);
        synchronized (entitiesById) {
            entitiesById.remove(entity.getId());
        }
    }

    /** Called while the entity is still here, just before it leaves. */
    protected void entityLeaving(Entity entity) {
    }

    /** The entity here with that network id, or null. */
    public Entity getEntity(int id) {
        synchronized (entitiesById) {
            Entity entity = entitiesById.get(id);
            return entity == null || entity.isRemoved() ? null : entity;
        }
    }

    /** The entity here with that UUID, or null. */
    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** The player here with that UUID, or null. */
    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    /** A snapshot of the entities in this level that are not removed. */
    public List<Entity> getAllEntities() {
        synchronized (entitiesById) {
            List<Entity> out = new ArrayList<>();
            for (Entity entity : entitiesById.values()) {
                if (!entity.isRemoved()) {
                    out.add(entity);
                }
            }
            return out;
        }
    }

    /** The entities of the class whose boxes meet the area and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    out.add(typed);
                }
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    // ---- blocks ----

    private final Map<Long, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();

    /** The block state at the position; positions never set hold what the level generates there. */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos pos) {
        synchronized (blocks) {
            net.minecraft.world.level.block.state.BlockState state = blocks.get(pos.asLong());
            return state != null ? state : generated(pos);
        }
    }

    /** The block the level's generator puts at the position: air, unless a level generates terrain. */
    protected net.minecraft.world.level.block.state.BlockState generated(BlockPos pos) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /** Puts the state at the position; false when the same state was already there. */
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        synchronized (blocks) {
            // The flags are ignored, so no neighbour updates or client syncing happen here.
            net.minecraft.world.level.block.state.BlockState previous = getBlockState(pos);
            if (previous == state) {
                return false;
            }
            if (state == generated(pos)) {
                blocks.remove(pos.asLong());
            } else {
                blocks.put(pos.asLong(), state);
            }
            return true;
        }
    }

    protected BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;

    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Only the difficulty, always NORMAL, is used here; the game also weighs day time, moon
        // phase and the chunk's inhabited time.
        return new net.minecraft.world.DifficultyInstance(difficulty);
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    /** The y just above the topmost non-air block of the column, or the bottom of the world for an empty column. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        synchronized (blocks) {
            // The heightmap type is ignored and any non-air block counts; in the game OCEAN_FLOOR,
            // for one, passes over water.
            for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
                if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                    return y + 1;
                }
            }
        }
        return getMinBuildHeight();
    }

    /** The position in the column of pos at its height of the given kind. */
    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean setBlockAndUpdate(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Replaces the block at the position with air. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air here, and isMoving is ignored; the game leaves the block's fluid, such as
        // water from a waterlogged block.
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    // ---- terrain ----

    private final Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new java.util.HashMap<>();

    /**
     * The stand-in generates nothing and unloads nothing, so every chunk counts as loaded; its
     * chunk object is made on first use and kept.
     */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ),
                    key -> new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ)));
        }
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The block entity at the position, or null. */
    @Nullable
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntity(pos);
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinBuildHeight() {
        // Fixed for every dimension here; the game reads the range from the dimension type, 0 to
        // 256 in the Nether.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    /** Whether a block at the position stops movement (any block that is not air and occludes). */
    private boolean isSolid(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        // The game uses collision shapes; here a non-occluding block such as glass counts as empty
        // and any occluding block as a full cube.
        return !state.isAir() && state.canOcclude();
    }

    /** No solid block stands above the position, up to the build limit. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            if (isSolid(new BlockPos(pos.getX(), y, pos.getZ()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Light at the position from the sky: 15 under open sky by day, 4 by night, 0 under cover. The
     * stand-in has no light-emitting blocks, so there is no block light to add.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (!canSeeSky(pos)) {
            return 0;
        }
        return isDay() ? 15 : 4;
    }

    /** True when no solid block meets the box (entities do not block). */
    public boolean noCollision(Entity entity, net.minecraft.world.phys.AABB box) {
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (isSolid(new BlockPos(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks the ray block by block (grid traversal) and stops at the first solid block; a miss ends
     * at the ray's end point.
     */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? (x + 1 - from.x) : (from.x - x)) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? (y + 1 - from.y) : (from.y - y)) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? (z + 1 - from.z) : (from.z - z)) * tDeltaZ;
        net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(x, y, z);
            // The context's block and fluid modes are ignored: every occluding block stops the ray
            // and no fluid does.
            if (isSolid(pos)) {
                net.minecraft.world.phys.Vec3 hit = new net.minecraft.world.phys.Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
                return new net.minecraft.world.phys.BlockHitResult(hit, face, pos, t == 0.0D);
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                face = stepX > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                face = stepY > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                face = stepZ > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
            }
        }
        // Always UP here; the game takes the direction nearest to the ray reversed.
        net.minecraft.core.Direction missFace = net.minecraft.core.Direction.UP;
        return net.minecraft.world.phys.BlockHitResult.miss(to, missFace, BlockPos.containing(to.x, to.y, to.z));
    }

    /** The sea level of the dimension. */
    public int getSeaLevel() {
        // Fixed at 63 for every dimension; the game takes it from the generator, 32 in the Nether.
        return 63;
    }

    /**
     * The biome at the position. The stand-in generates no terrain: the whole level is one biome,
     * minecraft:plains when the biome registry has it.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        if (biome == null) {
            biome = registryAccess.registry(Registries.BIOME)
                    .flatMap(registry -> registry.getHolder(ResourceLocation.withDefaultNamespace("plains")))
                    .<Holder<Biome>>map(holder -> holder)
                    .orElseGet(() -> Holder.direct(new Biome()));
        }
        return biome;
    }
}
