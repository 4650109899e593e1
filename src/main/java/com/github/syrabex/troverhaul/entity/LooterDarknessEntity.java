/*
 * Runs a summoned mob that takes its name, attributes, health, EP, spiritual health and equipment
 * from a snapshot stored in its owner's looter capability slot, and syncs slot index, behavior,
 * owner and render type to clients through entity data. On the server, tick writes the mob's
 * current state back into that slot once every 20 ticks and discards the mob when the write-back
 * fails. Before that, beginGroundEmergence can raise the mob out of the ground over a fixed number
 * of ticks. The Behavior value gates the movement and targeting goals, and the owner can ride and
 * steer the mob. NBT save and load carry the same fields across reloads.
 */
package com.github.syrabex.troverhaul.entity;

import com.github.syrabex.troverhaul.abilities.skills.unique.looter.DarknessSnapshot;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterCapability;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LooterDarknessEntity extends PathfinderMob {
    /**
     * Number of ticks the ground emergence takes, counted down by tick.
     */
    private static final int EMERGENCE_DURATION = 39;

    public enum Behavior {
        STAY(0), WANDER(1), PROTECT(2), ATTACK(3), FOLLOW(4);

        private final byte id;
        Behavior(int id) { this.id = (byte) id; }
        public byte getId() { return id; }
        /**
         * Unknown ids fall back to FOLLOW, so a byte of 7 yields FOLLOW. An id of 0 maps to STAY.
         */
        public static Behavior fromId(byte id) {
            for (Behavior b : values()) if (b.id == id) return b;
            return FOLLOW;
        }
    }

    /**
     * Synced accessors, so the client renderer and UI can read these values. Slot index selects
     * the owner's capability slot that this mob mirrors.
     */
    private static final EntityDataAccessor<Integer> DATA_SLOT_INDEX =
            SynchedEntityData.defineId(LooterDarknessEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_BEHAVIOR =
            SynchedEntityData.defineId(LooterDarknessEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(LooterDarknessEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> DATA_RENDER_ENTITY_TYPE =
            SynchedEntityData.defineId(LooterDarknessEntity.class, EntityDataSerializers.STRING);

    /**
     * The snapshot is kept as serialized NBT and decoded only when needed. It stays null until
     * applySnapshot or a load sets it, and checkpointStoredSlot fails while it is null.
     */
    private CompoundTag snapshotNbt;
    /**
     * Emergence ticks still left; 0 means no emergence is running.
     */
    private int emergenceTicks;
    private double emergenceTargetY;

    public LooterDarknessEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoAi(false);
    }

    /**
     * Base defaults only; applySnapshot overwrites them with the snapshot's values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new mob starts in slot 0, in FOLLOW mode, with no owner and a blank render type.
        builder.define(DATA_SLOT_INDEX, 0);
        builder.define(DATA_BEHAVIOR, Behavior.FOLLOW.getId());
        builder.define(DATA_OWNER_UUID, Optional.empty());
        builder.define(DATA_RENDER_ENTITY_TYPE, "");
    }

    // ==================== 属性 ====================

    public int getSlotIndex() { return this.entityData.get(DATA_SLOT_INDEX); }
    public void setSlotIndex(int slotIndex) { this.entityData.set(DATA_SLOT_INDEX, slotIndex); }

    public Behavior getBehavior() { return Behavior.fromId(this.entityData.get(DATA_BEHAVIOR)); }

    /**
     * On the server, STAY and WANDER drop the current target and stop the path, so a chase already
     * underway does not go on after the switch.
     */
    public void setBehavior(Behavior behavior) {
        this.entityData.set(DATA_BEHAVIOR, behavior.getId());
        if (!level().isClientSide && (behavior == Behavior.STAY || behavior == Behavior.WANDER)) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    public void cycleBehavior() {
        Behavior[] all = Behavior.values();
        // Steps through the modes in declaration order and wraps. For example, FOLLOW (ordinal 4)
        // becomes (4+1)%5=0, which is STAY.
        setBehavior(all[(getBehavior().ordinal() + 1) % all.length]);
    }

    @Nullable
    public UUID getOwnerUUID() { return this.entityData.get(DATA_OWNER_UUID).orElse(null); }
    public void setOwnerUUID(@Nullable UUID uuid) { this.entityData.set(DATA_OWNER_UUID, Optional.ofNullable(uuid)); }

    @Nullable
    public Player getOwner() {
        UUID uuid = getOwnerUUID();
        // Resolves only on the server and only while the owner is in that level, so it is null on
        // the client or when the owner is absent.
        if (uuid != null && level() instanceof ServerLevel sl) return sl.getPlayerByUUID(uuid);
        return null;
    }

    public ResourceLocation getRenderEntityType() {
        String str = this.entityData.get(DATA_RENDER_ENTITY_TYPE);
        // Returns null for a blank string, and tryParse also gives null for a string it cannot
        // parse.
        return (str == null || str.isBlank()) ? null : ResourceLocation.tryParse(str);
    }

    // ==================== 快照 ====================

    public void applySnapshot(DarknessSnapshot.Data data) {
        // The snapshot is serialized first, so getSnapshotData and the periodic checkpoint work
        // from this copy.
        if (data == null) return;
        this.snapshotNbt = data.save(registryAccess());

        // A snapshot with no entity type leaves the current render type in place.
        if (data.getEntityType() != null) {
            this.entityData.set(DATA_RENDER_ENTITY_TYPE, data.getEntityType().toString());
        }
        this.setCustomName(Component.literal(data.getDisplayName()));
        this.setCustomNameVisible(true);

        // 应用 MC 抽象属性
        for (Map.Entry<ResourceLocation, Double> entry : data.getAttributes().entrySet()) {
            // Attribute ids missing from the registry are skipped, and so are attributes this mob
            // does not have.
            var attrHolder = BuiltInRegistries.ATTRIBUTE.getHolder(entry.getKey()).orElse(null);
            if (attrHolder == null) continue;
            var instance = this.getAttribute(attrHolder);
            if (instance != null) instance.setBaseValue(entry.getValue());
        }

        // Tensura: EP 至少为 MaxHealth * 10, 灵魂生命至少为 EP / 2
        var maxHealthAttr = this.getAttribute(Attributes.MAX_HEALTH);
        // This runs after the generic loop, so a positive snapshot max health overrides any
        // MAX_HEALTH entry in the attribute map.
        if (maxHealthAttr != null && data.getMaxHealth() > 0) {
            maxHealthAttr.setBaseValue(data.getMaxHealth());
        }
        // A health of 0 or less means full health. Otherwise health is capped at max: a health of
        // 50 with a max of 30 gives 30. The floor of 1 keeps the mob from being created dead.
        float clampedHealth = data.getHealth() > 0
                ? Math.min(data.getHealth(), this.getMaxHealth())
                : this.getMaxHealth();
        this.setHealth(Math.max(1.0f, clampedHealth));

        // EP is at least ten times max health and at least 1. For example, ep 100 with max health
        // 40 gives max(100, 400) = 400.
        double snapshotEp = Math.max(data.getEp(), Math.max(1.0, data.getMaxHealth() * 10.0));
        EnergyHelper.setBaseMaxEP(this, snapshotEp);

        var spiritualAttr = this.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Spiritual health is at least half the EP, so 400 EP gives at least 200. After the base
        // is set, the value is read back with modifiers applied, so the stored amount matches the
        // final attribute.
        double spiritualHealth = Math.max(data.getSpiritualHealth(), Math.max(1.0, snapshotEp / 2.0));
        if (spiritualAttr != null) {
            spiritualAttr.setBaseValue(spiritualHealth);
            spiritualHealth = this.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        }
        // Writes the values into Tensura's existence storage and marks it dirty so the change gets
        // saved and synced.
        IExistence ex = TensuraStorages.getExistenceFrom(this);
        ex.setEP(snapshotEp);
        ex.setSpiritualHealth(spiritualHealth);
        ex.markDirty();

        // Only non-empty snapshot slots are copied, so items already in other slots stay. Each
        // stack is copied, so the mob does not share the snapshot's stack.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = data.getEquipment(slot);
            if (!stack.isEmpty()) {
                this.setItemSlot(slot, stack.copy());
            }
        }
    }

    public DarknessSnapshot.Data getSnapshotData() {
        // Each call decodes a fresh object, so changing the result does not touch the stored NBT.
        return snapshotNbt == null ? null : DarknessSnapshot.Data.load(snapshotNbt, registryAccess());
    }

    public void beginGroundEmergence(double targetY) {
        this.emergenceTicks = EMERGENCE_DURATION;
        this.emergenceTargetY = targetY;
        // Places the mob one and a half body heights below the target; a 2-block-tall mob starts 3
        // blocks down. Physics and gravity are turned off so it can pass up through the ground.
        this.setPos(this.getX(), targetY - this.getBbHeight() * 1.5, this.getZ());
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // ==================== Tick ====================

    @Override
    public void tick() {
        super.tick();
        // All state changes below happen on the server only.
        if (this.level().isClientSide) return;

        // Every 20 ticks the mob checkpoints its slot, and a failed checkpoint removes it, so a
        // mob whose slot is gone or taken by another entity does not linger.
        if (this.tickCount % 20 == 0 && !this.checkpointStoredSlot()) {
            discard();
            return;
        }

        if (emergenceTicks > 0) {
            // During emergence the mob drops pathing, target and motion every tick, so the goals
            // cannot pull it off its rising path.
            getNavigation().stop();
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
            noPhysics = true;
            setNoGravity(true);
            // Each step covers the remaining distance divided by the remaining ticks, so 3 blocks
            // over 39 ticks starts at about 0.077 per tick. Because it is recomputed each tick,
            // the mob ends exactly on target.
            double step = (emergenceTargetY - this.getY()) / emergenceTicks;
            double nextY = this.getY() + step;
            emergenceTicks--;
            // The last tick snaps the mob to the target height and turns physics and gravity back
            // on.
            if (emergenceTicks == 0) {
                nextY = emergenceTargetY;
                noPhysics = false;
                setNoGravity(false);
            }
            this.setPos(this.getX(), nextY, this.getZ());
        }
    }

    /**
     * A true result keeps the mob. It fails with no owner id, no server, no capability, no
     * snapshot, an empty slot, or a slot tracked by a different entity. An offline owner counts as
     * success but writes no checkpoint.
     */
    private boolean checkpointStoredSlot() {
        UUID ownerId = this.getOwnerUUID();
        if (ownerId == null || this.getServer() == null) {
            return false;
        }

        ServerPlayer owner = this.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return true;
        }

        LooterCapability cap = LooterCapability.get(owner);
        if (cap == null || this.snapshotNbt == null) {
            return false;
        }

        int slotIndex = this.getSlotIndex();
        DarknessSnapshot.Data slotData = cap.getSlot(slotIndex).orElse(null);
        if (slotData == null) {
            return false;
        }

        UUID trackedUUID = cap.getSummonedEntityId(slotIndex);
        // An untracked slot is claimed by this mob. If the slot already tracks another UUID, this
        // mob is a duplicate and fails.
        if (trackedUUID == null) {
            cap.setSummonedEntityId(slotIndex, this.getUUID());
        } else if (!trackedUUID.equals(this.getUUID())) {
            return false;
        }

        // Stores the mob's current state in the slot and in its own snapshot NBT, then syncs the
        // capability to the owner.
        DarknessSnapshot.Data checkpoint = slotData.checkpointForResummon(this);
        cap.setSlot(slotIndex, checkpoint);
        this.snapshotNbt = checkpoint.save(registryAccess());
        LooterCapability.syncPersistent(owner);
        return true;
    }

    // ==================== 目标选择 ====================

    @Override
    protected void registerGoals() {
        // Lower numbers take priority. Melee outranks following, and following outranks wandering
        // and idle looking.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        this.goalSelector.addGoal(3, new FollowOwnerDarknessGoal(this, 1.0D, 8.0F, 2.0F));
        this.goalSelector.addGoal(4, new DarknessWanderGoal(this, 0.8D));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Defending the owner comes first, then proactive hunting in ATTACK mode, then
        // retaliation.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetDarknessGoal(this));
        this.targetSelector.addGoal(2, new DarknessAttackGoal(this));
        this.targetSelector.addGoal(3, new DarknessHurtByTargetGoal(this));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Rejects the owner and other darkness mobs of the same owner before the base checks run.
        return isValidDarknessTarget(target) && super.canAttack(target);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Allows one rider at a time, and only the owner as a server player.
        return this.getPassengers().isEmpty()
                && passenger instanceof ServerPlayer player
                && player.getUUID().equals(this.getOwnerUUID());
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return this.getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean removeWhenFarAway(double distToNearestPlayer) {
        // Together with the next two overrides, this keeps the mob from despawning, however far
        // away players are.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void checkDespawn() {
        this.setPersistenceRequired();
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Without a living player rider, the mob moves under its own AI.
        LivingEntity controller = this.getControllingPassenger();
        if (!this.isAlive() || !(controller instanceof Player player)) {
            super.travel(travelVector);
            return;
        }

        // The mob copies the rider's yaw and half the rider's pitch. Previous yaw, body and head
        // rotation are set to match, so the mob turns as one.
        this.setYRot(player.getYRot());
        this.yRotO = this.getYRot();
        this.setXRot(player.getXRot() * 0.5F);
        this.setRot(this.getYRot(), this.getXRot());
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.yBodyRot;

        // Strafe input is halved, and backward input is cut to a quarter, so a forward input of -1
        // becomes -0.25.
        float sideways = player.xxa * 0.5F;
        float forward = player.zza;
        if (forward <= 0.0F) {
            forward *= 0.25F;
        }

        // Sets the speed from the movement attribute so snapshot speed values also apply while
        // ridden.
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.travel(new Vec3(sideways, travelVector.y, forward));
    }

    private boolean isValidDarknessTarget(LivingEntity target) {
        // With no owner, only null and the mob itself are excluded.
        if (target == null || target == this) return false;
        UUID ownerId = this.getOwnerUUID();
        if (ownerId != null && ownerId.equals(target.getUUID())) return false;
        if (target instanceof LooterDarknessEntity otherDarkness) {
            if (ownerId != null && ownerId.equals(otherDarkness.getOwnerUUID())) return false;
        }
        return true;
    }

    // ==================== 自定义 Goals ====================

    static class OwnerHurtByTargetDarknessGoal extends TargetGoal {
        private final LooterDarknessEntity darkness;
        private LivingEntity ownerLastHurtBy;
        /**
         * Owner hurt timestamp already acted on, so the same hit does not retarget the mob again.
         */
        private int timestamp;

        OwnerHurtByTargetDarknessGoal(LooterDarknessEntity darkness) {
            super(darkness, false);
            this.darkness = darkness;
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = darkness.getOwner();
            if (owner == null) return false;
            this.ownerLastHurtBy = owner.getLastHurtByMob();
            int lastHurt = owner.getLastHurtByMobTimestamp();
            // Responds only in PROTECT, ATTACK or FOLLOW mode, and only to a new, living, valid
            // attacker of the owner that is not this mob.
            return ownerLastHurtBy != null
                    && ownerLastHurtBy != darkness
                    && lastHurt != timestamp
                    && darkness.getBehavior() != Behavior.STAY
                    && darkness.getBehavior() != Behavior.WANDER
                    && ownerLastHurtBy.isAlive()
                    && darkness.isValidDarknessTarget(ownerLastHurtBy)
                    && canAttack(ownerLastHurtBy, TargetingConditions.forCombat());
        }

        @Override
        public void start() {
            // Checks the attacker again, since it may have died between canUse and start.
            if (this.ownerLastHurtBy == null || !this.ownerLastHurtBy.isAlive()) return;
            mob.setTarget(this.ownerLastHurtBy);
            LivingEntity owner = darkness.getOwner();
            if (owner != null) timestamp = owner.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    static class DarknessAttackGoal extends NearestAttackableTargetGoal<Monster> {
        private final LooterDarknessEntity darkness;

        DarknessAttackGoal(LooterDarknessEntity darkness) {
            // Hunts the nearest Monster; true means the target must be visible.
            super(darkness, Monster.class, true);
            this.darkness = darkness;
        }

        @Override
        public boolean canUse() {
            // Proactive hunting happens only in ATTACK mode.
            return darkness.getBehavior() == Behavior.ATTACK && super.canUse();
        }

        @Override
        protected boolean canAttack(LivingEntity target, TargetingConditions conditions) {
            // Applies the same owner and teammate exclusions as the mob's own canAttack.
            return conditions != null
                    && darkness.isValidDarknessTarget(target)
                    && super.canAttack(target, conditions);
        }
    }

    static class DarknessHurtByTargetGoal extends HurtByTargetGoal {
        private final LooterDarknessEntity darkness;

        DarknessHurtByTargetGoal(LooterDarknessEntity darkness) {
            super(darkness);
            this.darkness = darkness;
        }

        @Override
        public boolean canUse() {
            // Retaliation happens in every mode except STAY and WANDER, and only against a living,
            // valid attacker.
            return darkness.getBehavior() != Behavior.STAY
                    && darkness.getBehavior() != Behavior.WANDER
                    && super.canUse()
                    && darkness.getLastHurtByMob() != null
                    && darkness.getLastHurtByMob().isAlive()
                    && darkness.isValidDarknessTarget(darkness.getLastHurtByMob());
        }
    }

    static class DarknessWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final LooterDarknessEntity darkness;

        DarknessWanderGoal(LooterDarknessEntity darkness, double speed) {
            super(darkness, speed);
            this.darkness = darkness;
        }

        @Override
        public boolean canUse() {
            // Wanders only in WANDER mode, and stops as soon as the mode changes.
            return darkness.getBehavior() == Behavior.WANDER && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return darkness.getBehavior() == Behavior.WANDER && super.canContinueToUse();
        }
    }

    public static class FollowOwnerDarknessGoal extends Goal {
        private final LooterDarknessEntity darkness;
        private final double speed;
        private final float minDist;
        private final float maxDist;
        private Player owner;
        private int calmTicks;

        /**
         * The order is max then min, so registerGoals' 8 and 2 mean start following beyond 2
         * blocks and keep closing in when farther than 8.
         */
        public FollowOwnerDarknessGoal(LooterDarknessEntity darkness, double speed, float maxDist, float minDist) {
            this.darkness = darkness;
            this.speed = speed;
            this.minDist = minDist;
            this.maxDist = maxDist;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            this.owner = darkness.getOwner();
            if (this.owner == null || !this.owner.isAlive()) return false;
            if (darkness.getBehavior() == Behavior.STAY) return false;
            // Does not start within minDist; with 2, that is a squared distance under 4. STAY and
            // WANDER also block it.
            if (darkness.distanceToSqr(this.owner) < minDist * minDist) return false;
            if (darkness.getBehavior() == Behavior.WANDER) return false;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (this.owner == null || !this.owner.isAlive()) return false;
            if (darkness.getBehavior() == Behavior.STAY
                    || darkness.getBehavior() == Behavior.WANDER) return false;
            // Ends when the owner dies, the mode changes to STAY or WANDER, or the current path is
            // finished.
            return !darkness.getNavigation().isDone();
        }

        @Override
        public void start() {
            calmTicks = 0;
        }

        @Override
        public void stop() {
            // Forgets the owner and stops pathing, so no stale route goes on.
            this.owner = null;
            darkness.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (this.owner == null) return;
            // Keeps facing the owner while following.
            darkness.getLookControl().setLookAt(this.owner, 10.0F, darkness.getMaxHeadXRot());

            if (darkness.distanceToSqr(owner) < maxDist * maxDist) {
                // Within minDist, the mob waits 20 calm ticks before stopping; in every other case
                // it keeps moving toward the owner and resets the counter.
                if (darkness.distanceToSqr(owner) < minDist * minDist) {
                    calmTicks++;
                    if (calmTicks >= 20) {
                        darkness.getNavigation().stop();
                    }
                } else {
                    calmTicks = 0;
                    darkness.getNavigation().moveTo(owner, speed);
                }
            } else {
                calmTicks = 0;
                darkness.getNavigation().moveTo(owner, speed);
            }
        }
    }

    // ==================== NBT ====================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Owner and render type are written only when set, and emergence fields only while
        // emergence is running.
        tag.putInt("SlotIndex", getSlotIndex());
        tag.putByte("Behavior", getBehavior().getId());
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        ResourceLocation renderType = getRenderEntityType();
        if (renderType != null) tag.putString("RenderEntityType", renderType.toString());
        if (snapshotNbt != null) tag.put("Snapshot", snapshotNbt);
        if (emergenceTicks > 0) {
            tag.putInt("EmergenceTicks", emergenceTicks);
            tag.putDouble("EmergenceTargetY", emergenceTargetY);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setSlotIndex(tag.getInt("SlotIndex"));
        // A save without a Behavior key reads 0, which is STAY. On the server, setBehavior also
        // clears the target.
        setBehavior(Behavior.fromId(tag.getByte("Behavior")));
        if (tag.hasUUID("Owner")) setOwnerUUID(tag.getUUID("Owner"));
        if (tag.contains("RenderEntityType", Tag.TAG_STRING)) {
            this.entityData.set(DATA_RENDER_ENTITY_TYPE, tag.getString("RenderEntityType"));
        }
        if (tag.contains("Snapshot", Tag.TAG_COMPOUND)) {
            // The snapshot's entity type replaces the saved render type, so clients render the mob
            // as the snapshot's type.
            snapshotNbt = tag.getCompound("Snapshot");
            // 读档时把 Snapshot 里的 entity_type 写回同步数据，确保客户端渲染正确
            DarknessSnapshot.Data restored = DarknessSnapshot.Data.load(snapshotNbt, registryAccess());
            if (restored != null && restored.getEntityType() != null) {
                this.entityData.set(DATA_RENDER_ENTITY_TYPE, restored.getEntityType().toString());
            }
        }
        // A missing key reads as 0. An interrupted emergence turns physics and gravity off again
        // so the rise can continue.
        emergenceTicks = tag.getInt("EmergenceTicks");
        if (emergenceTicks > 0) {
            emergenceTargetY = tag.getDouble("EmergenceTargetY");
            noPhysics = true;
            setNoGravity(true);
        }
    }
}
