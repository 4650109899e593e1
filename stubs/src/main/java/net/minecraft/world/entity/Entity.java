// Stand-in for Minecraft's Entity: identity, level, position, rotation, motion, flags, tags, name, persistent data and capabilities of a thing in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.EntityCapability;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float walkDistO;
    public float walkDist;
    public float moveDist;
    public int tickCount;
    /** Ticks left during which hits are ignored. */
    public int invulnerableTime;
    private boolean invulnerable;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public boolean noPhysics;
    public float fallDistance;
    /** Set when the motion changed on the server and must be sent to clients. */
    public boolean hurtMarked;
    /** Set when the entity's motion was changed from outside and must be sent on. */
    public boolean hasImpulse;
    /** Whether the last move ran into a wall. */
    public boolean horizontalCollision;

    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;

    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private boolean removed;

    /** The entity's synced values, defined by defineSynchedData when it is made. */
    protected final net.minecraft.network.syncher.SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** Defines this entity's synced values; subclasses call super first, then add theirs. */
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Moves this entity into the transition's level at its position, rotation and speed, then runs
     * its after-step; returns the entity in the new level (this one, moved), or null when removed.
     */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        if (isRemoved()) {
            return null;
        }
        Level target = transition.newLevel();
        // This entity itself moves into the new level, unlike Minecraft, which makes a copy of a
        // non-player entity there and removes this one.
        if (target != level()) {
            level().removeEntity(this);
            target.addFreshEntity(this);
        }
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    private int remainingFireTicks;

    public int getRemainingFireTicks() {
        return this.remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    /** Burning while fire ticks remain. */
    public boolean isOnFire() {
        // Fire immunity is not checked here, unlike Minecraft, where a fire-immune entity is never
        // on fire.
        return this.remainingFireTicks > 0;
    }

    /** Only a player can be a spectator. */
    public boolean isSpectator() {
        return false;
    }

    /** The volume category of this entity's sounds. */
    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    /** The factory of damage sources of this entity's level. */
    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** The server running the entity's level, or null on the client. */
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public int getId() {
        return id;
    }

    /** Takes the id the server gave this entity (a client copy shares its server entity's id). */
    public void setId(int id) {
        this.id = id;
    }

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    // ---- position, rotation, motion ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The box the entity fills: its width around its position and its height above it. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and turns it; the previous-tick position and rotation become the same. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** Moves the entity to the position in its level, keeping its rotation. */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    /** The horizontal direction the entity faces. */
    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.fromYRot(getYRot());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    /** Extra reach around the box when picking this entity with a look ray. */
    public float getPickRadius() {
        return 0.0F;
    }

    /** The yaw the entity looks along. */
    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    // ---- flags and pose ----

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Whether hits are ignored (besides those that bypass invulnerability). */
    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** Whether the entity ignores hits of this source: when removed, or invulnerable to a source that does not bypass it. */
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also lets a creative player's hits through and ignores fire damage to
        // fire-immune entities; neither rule is applied here.
        return isRemoved() || this.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    private boolean silent;

    /** A silent entity makes no sounds. */
    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Does nothing here, unlike Minecraft, where it makes the entity glow.
     */
    public void setGlowingTag(boolean glowingTag) {
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    /** Shown swimming: in the swimming pose (swimming or crawling). */
    public boolean isVisuallySwimming() {
        return pose == Pose.SWIMMING;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Re-reads the dimensions for the current pose. */
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
    }

    public final float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    // ---- riding ----

    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** Gets off the vehicle and lets its own passengers off. */
    public void unRide() {
        stopRiding();
        ejectPassengers();
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : java.util.List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    /** Whether the passenger may mount this entity (by default while it has no passenger). */
    protected boolean canAddPassenger(Entity passenger) {
        return this.passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public java.util.List<Entity> getPassengers() {
        return java.util.List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** The passenger steering this entity (none by default). */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    // ---- name ----

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    /** The custom name if set, otherwise the type's name. */
    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    /** The name the scoreboard knows this entity by: its UUID (players use their profile name). */
    public String getScoreboardName() {
        return getStringUUID();
    }

    /** A message to this entity as a command source; plain entities ignore it (players show it). */
    public void sendSystemMessage(Component message) {
    }

    // ---- tags, persistent data, capabilities ----

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** Data kept with the entity across saves (NeoForge's "NeoForgeData"). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // ---- life ----

    /** Takes damage; a plain entity takes none (living entities override this). */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** The entity is removed, and leaves its level. */
    public void discard() {
        this.removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** Takes the entity out of the world (killed). */
    public void kill() {
        discard();
    }

    /** Undoes removal, so a removed entity (a dead player being cloned) counts as present again. */
    public void revive() {
        this.removed = false;
    }

    // ---- saving ----

    /** Writes the entity's state (everything but its type id) into the tag and returns it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only these keys are written, unlike Minecraft, which also saves fire ticks, air, fall
        // distance, invulnerability and silence.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            tag.putString("CustomName", Component.Serializer.toJson(customName, null));
        }
        if (customNameVisible) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        if (!tags.isEmpty()) {
            ListTag tagList = new ListTag();
            for (String t : tags) {
                tagList.add(StringTag.valueOf(t));
            }
            tag.put("Tags", tagList);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads back what saveWithoutId wrote; missing keys leave the current values. */
    public void load(CompoundTag tag) {
        // Position and motion are taken as stored, unlike Minecraft, which clamps the position to
        // the world border limit and zeroes motion above 10.
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            double px = pos.getDouble(0);
            double py = pos.getDouble(1);
            double pz = pos.getDouble(2);
            setPos(px, py, pz);
            this.xo = px;
            this.yo = py;
            this.zo = pz;
            this.xOld = px;
            this.yOld = py;
            this.zOld = pz;
        }
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            this.yRotO = getYRot();
            this.xRotO = getXRot();
        }
        this.onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) {
            this.uuid = tag.getUUID("UUID");
        }
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            this.customName = Component.Serializer.fromJson(tag.getString("CustomName"), null);
        }
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag tagList = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < tagList.size(); i++) {
                tags.add(tagList.getString(i));
            }
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            this.persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    /** Subclasses write their own state here. */
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Subclasses read their own state here. */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return net.minecraft.core.BlockPos.containing(getX(), getY(), getZ());
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    /** The unit vector the entity looks along, from its pitch (x rotation) and yaw (y rotation). */
    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored here, unlike Minecraft, which interpolates from the previous
        // tick's rotation.
        return calculateViewVector(getXRot(), getYRot());
    }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** Adds to the entity's motion. */
    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
    }

    /** The entity's scoreboard team, or null. */
    public net.minecraft.world.scores.Team getTeam() {
        return level() == null || level().getScoreboard() == null ? null : level().getScoreboard().getPlayersTeam(getScoreboardName());
    }

    /** Whether both entities are on the same scoreboard team. */
    public boolean isAlliedTo(Entity other) {
        net.minecraft.world.scores.Team team = getTeam();
        return team != null && other != null && team == other.getTeam();
    }

    /** Plays a sound at the entity (nothing is heard in the stand-in). */
    public void playSound(net.minecraft.sounds.SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    /** One game tick of the entity: its age counts up. */
    public void tick() {
        // Nothing else is updated here, unlike Minecraft, whose base tick also handles fire,
        // fluids and portals.
        tickCount++;
    }
}
