/*
 * Moves entities into and out of the mirror_world dimension and tracks who is held there, with all
 * state kept in each entity's persistent NBT. Players use toggle to go in and out. Entering saves
 * a return point, and exiting reads it back, falling back to the overworld and to safe ground.
 * trap sends another living entity in with an owner UUID, a life timer and its own return point,
 * and tickTrapped counts that timer down. When the timer runs out, players go back through
 * release, while non-player prisoners have their timer refilled and so stay.
 */
package com.github.syrabex.troverhaul.worldgen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MirrorWorld {
    /**
     * One id names both the level key and the dimension type key.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("troverhaul", "mirror_world");
    /**
     * Return keys are written by toggle when a player enters and read by every exit path.
     */
    private static final String RETURN_DIM = "Troverhaul.MirrorWorld.ReturnDim";
    private static final String RETURN_X = "Troverhaul.MirrorWorld.ReturnX";
    private static final String RETURN_Y = "Troverhaul.MirrorWorld.ReturnY";
    private static final String RETURN_Z = "Troverhaul.MirrorWorld.ReturnZ";
    /**
     * Trap keys; clearTrap removes all of them together.
     */
    private static final String TRAPPED = "Troverhaul.MirrorWorld.Trapped";
    private static final String TRAP_OWNER = "Troverhaul.MirrorWorld.TrapOwner";
    private static final String TRAP_LIFE = "Troverhaul.MirrorWorld.TrapLife";
    private static final String TRAP_RETURN_DIM = "Troverhaul.MirrorWorld.TrapReturnDim";
    private static final String TRAP_RETURN_X = "Troverhaul.MirrorWorld.TrapReturnX";
    private static final String TRAP_RETURN_Y = "Troverhaul.MirrorWorld.TrapReturnY";
    private static final String TRAP_RETURN_Z = "Troverhaul.MirrorWorld.TrapReturnZ";
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, ID);
    public static final ResourceKey<DimensionType> DIMENSION_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE, ID);

    private MirrorWorld() {
    }

    /**
     * A null server gives null, and so does a mirror level that the server does not have.
     */
    public static ServerLevel getLevel(MinecraftServer server) {
        return server == null ? null : server.getLevel(LEVEL);
    }

    public static boolean isMirrorWorld(Level level) {
        return level != null && level.dimension().equals(LEVEL);
    }

    /**
     * The direction depends on the current dimension. Entering lands on the mirror surface at the
     * same x/z; exiting goes to the stored return point, checked for safety. Returns false without
     * moving if there is no server or no destination.
     */
    public static boolean toggle(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        boolean exiting = isMirrorWorld(player.level());
        // getReturnLevel falls back to the overworld, so a null here comes from getLevel on the
        // entering path.
        ServerLevel destination = exiting ? getReturnLevel(player, server) : getLevel(server);
        if (destination == null) {
            return false;
        }

        Vec3 target = exiting
                ? safePosition(destination, getReturnPosition(player, destination), player)
                : mirrorSurfacePosition(destination, player.position());

        // The return point is saved before the jump, while the player's level and position are
        // still the old ones. It is never removed on exit, so the next entry overwrites it.
        if (!exiting) {
            player.getPersistentData().putString(RETURN_DIM, player.level().dimension().location().toString());
            player.getPersistentData().putDouble(RETURN_X, player.getX());
            player.getPersistentData().putDouble(RETURN_Y, player.getY());
            player.getPersistentData().putDouble(RETURN_Z, player.getZ());
        }

        player.changeDimension(new DimensionTransition(
                destination,
                target,
                Vec3.ZERO,
                player.getYRot(),
                player.getXRot(),
                DimensionTransition.PLAY_PORTAL_SOUND.then(DimensionTransition.PLACE_PORTAL_TICKET)
        ));
        // Runs after the transition so it acts on the arrived entity.
        stabilizeArrival(player);
        return true;
    }

    /**
     * Refuses when already inside, so toggle cannot take its exit path here.
     */
    public static boolean enterFromReincarnation(ServerPlayer player) {
        if (isMirrorWorld(player.level())) {
            return false;
        }
        return toggle(player);
    }

    /**
     * Sends target to the mirror surface below a point 4 blocks ahead of the owner, along the
     * owner's look. Returns false for self-targeting, client-side targets or a missing mirror
     * level.
     */
    public static boolean trap(ServerPlayer owner, LivingEntity target, int lifeTicks) {
        MinecraftServer server = owner.getServer();
        ServerLevel mirror = getLevel(server);
        if (server == null || mirror == null || target == owner || target.level().isClientSide()) {
            return false;
        }

        CompoundTag tag = target.getPersistentData();
        // The return point is stored first, because it reads the target's current level before the
        // dimension change.
        storeTrapReturn(target, tag);
        tag.putBoolean(TRAPPED, true);
        tag.putUUID(TRAP_OWNER, owner.getUUID());
        // Life is at least 20 ticks; asking for 5 gives 20.
        tag.putInt(TRAP_LIFE, Math.max(20, lifeTicks));
        keepNonPlayerPrisoner(target);

        target.changeDimension(new DimensionTransition(
                mirror,
                mirrorSurfacePosition(mirror, owner.position().add(owner.getLookAngle().scale(4.0D))),
                Vec3.ZERO,
                target.getYRot(),
                target.getXRot(),
                DimensionTransition.PLAY_PORTAL_SOUND.then(DimensionTransition.PLACE_PORTAL_TICKET)
        ));
        stabilizeArrival(target);
        return true;
    }

    /**
     * Only a ServerPlayer carrying the trap flag is sent back; trapped non-players stay and get
     * false.
     */
    public static boolean release(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.level().isClientSide()) {
            return false;
        }

        MinecraftServer server = living.getServer();
        if (server == null) {
            return false;
        }

        CompoundTag tag = living.getPersistentData();
        if (!tag.getBoolean(TRAPPED)) {
            return false;
        }

        if (!(living instanceof ServerPlayer)) {
            return false;
        }

        ServerLevel destination = getTrapReturnLevel(living, server);
        if (destination == null) {
            return false;
        }

        // The position is read before clearTrap, which deletes the trap coordinates that
        // getTrapReturnPosition relies on.
        Vec3 pos = safePosition(destination, getTrapReturnPosition(living, destination), living);
        clearTrap(tag);
        living.changeDimension(new DimensionTransition(
                destination,
                pos,
                Vec3.ZERO,
                living.getYRot(),
                living.getXRot(),
                DimensionTransition.PLAY_PORTAL_SOUND.then(DimensionTransition.PLACE_PORTAL_TICKET)
        ));
        stabilizeArrival(living);
        return true;
    }

    /**
     * Unlike toggle, this only exits and leaves trap keys untouched.
     */
    public static boolean returnFromMirrorWorld(ServerPlayer player) {
        if (player == null || !isMirrorWorld(player.level())) {
            return false;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        ServerLevel destination = getReturnLevel(player, server);
        // A stored return naming the mirror world itself is replaced by the overworld, so the call
        // always leaves.
        if (destination == null || destination == player.level()) {
            destination = server.overworld();
        }

        Vec3 pos = safePosition(destination, getReturnPosition(player, destination), player);
        player.changeDimension(new DimensionTransition(
                destination,
                pos,
                Vec3.ZERO,
                player.getYRot(),
                player.getXRot(),
                DimensionTransition.PLAY_PORTAL_SOUND.then(DimensionTransition.PLACE_PORTAL_TICKET)
        ));
        stabilizeArrival(player);
        return true;
    }

    /**
     * Clears velocity and fall distance so the teleport carries no momentum or fall damage.
     */
    private static void stabilizeArrival(Entity entity) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        entity.setOnGround(true);
        if (entity instanceof LivingEntity living) {
            living.resetFallDistance();
        }
    }

    /**
     * Outside the mirror world the preferred position is kept as is.
     */
    private static Vec3 mirrorSurfacePosition(ServerLevel level, Vec3 preferred) {
        if (!isMirrorWorld(level)) {
            return preferred;
        }

        return surfacePosition(level, preferred);
    }

    /**
     * Keeps the exact x/z and sets y to 0.1 above the top motion-blocking non-leaf block. An empty
     * column at minimum height -64 would give -62 plus 0.1, which is -61.9.
     */
    private static Vec3 surfacePosition(ServerLevel level, Vec3 preferred) {
        int x = BlockPos.containing(preferred).getX();
        int z = BlockPos.containing(preferred).getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= level.getMinBuildHeight()) {
            y = level.getMinBuildHeight() + 2;
        }
        return new Vec3(preferred.x, y + 0.1D, preferred.z);
    }

    /**
     * Tries three places in order: the preferred spot, the top of its column, then the level's
     * shared spawn, which is used without a check.
     */
    private static Vec3 safePosition(ServerLevel level, Vec3 preferred, Entity entity) {
        if (isSafeStandingPosition(level, preferred, entity)) {
            return preferred;
        }

        Vec3 surface = surfacePosition(level, preferred);
        if (isSafeStandingPosition(level, surface, entity)) {
            return surface;
        }

        return level.getSharedSpawnPos().getBottomCenter();
    }

    /**
     * Safe means y lies within the build range minus 2 at the top, the block below has a collision
     * shape, and a box at least 0.6 wide and 1.8 tall is free. Smaller entities are tested at
     * player size.
     */
    private static boolean isSafeStandingPosition(ServerLevel level, Vec3 pos, Entity entity) {
        if (pos.y < level.getMinBuildHeight() || pos.y > level.getMaxBuildHeight() - 2) {
            return false;
        }

        BlockPos feet = BlockPos.containing(pos);
        BlockPos below = feet.below();
        BlockState floor = level.getBlockState(below);
        if (floor.getCollisionShape(level, below).isEmpty()) {
            return false;
        }

        EntityDimensions dimensions = entity.getDimensions(entity.getPose());
        double width = Math.max(0.6D, dimensions.width());
        double height = Math.max(1.8D, dimensions.height());
        AABB box = new AABB(
                pos.x - width / 2.0D,
                pos.y,
                pos.z - width / 2.0D,
                pos.x + width / 2.0D,
                pos.y + height,
                pos.z + width / 2.0D
        );
        return level.noCollision(entity, box);
    }

    /**
     * Each call lowers the trap life by one. Leaving the mirror world clears the trap. On expiry a
     * player is released; a non-player gets 20 more ticks, so it stays held until cleared.
     */
    public static void tickTrapped(Entity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = entity.getPersistentData();
        if (!tag.getBoolean(TRAPPED)) {
            return;
        }

        // Reapplied on every call, not only when trapped.
        if (entity instanceof LivingEntity living) {
            keepNonPlayerPrisoner(living);
        }

        // A trapped flag outside the mirror world means the entity got out some other way, so the
        // stale state is dropped.
        if (!isMirrorWorld(entity.level())) {
            clearTrap(tag);
            return;
        }

        int life = tag.getInt(TRAP_LIFE) - 1;
        if (life <= 0) {
            // If release returns false, life is not written back, so the next call reaches zero
            // again and retries.
            if (entity instanceof ServerPlayer) {
                release(entity);
            } else {
                tag.putInt(TRAP_LIFE, 20);
            }
        } else {
            tag.putInt(TRAP_LIFE, life);
        }
    }

    /**
     * Needs the flag, a stored owner, and an exact UUID match.
     */
    public static boolean isTrappedBy(Entity entity, UUID ownerId) {
        CompoundTag tag = entity.getPersistentData();
        return tag.getBoolean(TRAPPED) && tag.hasUUID(TRAP_OWNER) && tag.getUUID(TRAP_OWNER).equals(ownerId);
    }

    public static boolean isTrapped(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TRAPPED);
    }

    public static void clearTrap(Entity entity) {
        if (entity != null) {
            clearTrap(entity.getPersistentData());
        }
    }

    /**
     * Only lengthens: it keeps the larger of the current and new life, and does nothing if the
     * entity is not trapped.
     */
    public static void extendTrap(Entity entity, int lifeTicks) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.getBoolean(TRAPPED)) {
            tag.putInt(TRAP_LIFE, Math.max(tag.getInt(TRAP_LIFE), lifeTicks));
        }
    }

    /**
     * Falls back to the overworld when nothing usable is stored.
     */
    public static ServerLevel getStoredReturnLevel(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : getReturnLevel(player, server);
    }

    public static Vec3 getStoredReturnPosition(ServerPlayer player, ServerLevel destination) {
        return getReturnPosition(player, destination);
    }

    /**
     * Outside the mirror world, records the current spot. Inside it, copies the player's toggle
     * return point, but only if no trap return exists yet. If neither applies, nothing is stored
     * and release falls back to overworld spawn.
     */
    private static void storeTrapReturn(LivingEntity target, CompoundTag tag) {
        if (!isMirrorWorld(target.level())) {
            tag.putString(TRAP_RETURN_DIM, target.level().dimension().location().toString());
            tag.putDouble(TRAP_RETURN_X, target.getX());
            tag.putDouble(TRAP_RETURN_Y, target.getY());
            tag.putDouble(TRAP_RETURN_Z, target.getZ());
        } else if (!tag.contains(TRAP_RETURN_DIM) && tag.contains(RETURN_DIM)) {
            tag.putString(TRAP_RETURN_DIM, tag.getString(RETURN_DIM));
            tag.putDouble(TRAP_RETURN_X, tag.getDouble(RETURN_X));
            tag.putDouble(TRAP_RETURN_Y, tag.getDouble(RETURN_Y));
            tag.putDouble(TRAP_RETURN_Z, tag.getDouble(RETURN_Z));
        }
    }

    /**
     * An unparsable id or a level the server lacks gives the overworld.
     */
    private static ServerLevel getTrapReturnLevel(LivingEntity entity, MinecraftServer server) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(TRAP_RETURN_DIM)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString(TRAP_RETURN_DIM));
            if (id != null) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                if (level != null) {
                    return level;
                }
            }
        }
        return server.overworld();
    }

    /**
     * All three coordinates must be present; otherwise the destination's shared spawn is used.
     */
    private static Vec3 getTrapReturnPosition(LivingEntity entity, ServerLevel destination) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(TRAP_RETURN_X) && tag.contains(TRAP_RETURN_Y) && tag.contains(TRAP_RETURN_Z)) {
            return new Vec3(tag.getDouble(TRAP_RETURN_X), tag.getDouble(TRAP_RETURN_Y), tag.getDouble(TRAP_RETURN_Z));
        }
        return destination.getSharedSpawnPos().getBottomCenter();
    }

    /**
     * The toggle return keys are left alone, so a player's own return point outlives the trap.
     */
    private static void clearTrap(CompoundTag tag) {
        tag.remove(TRAPPED);
        tag.remove(TRAP_OWNER);
        tag.remove(TRAP_LIFE);
        tag.remove(TRAP_RETURN_DIM);
        tag.remove(TRAP_RETURN_X);
        tag.remove(TRAP_RETURN_Y);
        tag.remove(TRAP_RETURN_Z);
    }

    /**
     * Players are skipped; mobs are marked persistent so they are not despawned while held, and
     * other living entities are left unchanged.
     */
    private static void keepNonPlayerPrisoner(LivingEntity entity) {
        if (entity instanceof ServerPlayer) {
            return;
        }

        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * Same fallback as for trap returns: an unreadable or missing dimension gives the overworld.
     */
    private static ServerLevel getReturnLevel(ServerPlayer player, MinecraftServer server) {
        if (player.getPersistentData().contains(RETURN_DIM)) {
            ResourceLocation id = ResourceLocation.tryParse(player.getPersistentData().getString(RETURN_DIM));
            if (id != null) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                if (level != null) {
                    return level;
                }
            }
        }
        return server.overworld();
    }

    /**
     * Uses the stored point only when all three coordinates exist, otherwise the destination's
     * shared spawn.
     */
    private static Vec3 getReturnPosition(ServerPlayer player, ServerLevel destination) {
        if (player.getPersistentData().contains(RETURN_X) && player.getPersistentData().contains(RETURN_Y) && player.getPersistentData().contains(RETURN_Z)) {
            return new Vec3(
                    player.getPersistentData().getDouble(RETURN_X),
                    player.getPersistentData().getDouble(RETURN_Y),
                    player.getPersistentData().getDouble(RETURN_Z)
            );
        }
        return destination.getSharedSpawnPos().getBottomCenter();
    }
}
