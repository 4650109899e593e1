// Stand-in for Minecraft's LivingEntity: an entity with health, attributes and body/head rotation.
package net.minecraft.world.entity;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** Running effects by effect type (holders of one effect may be different objects). */
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private boolean fallFlying;
    @Nullable
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private int lastHurtByMobTimestamp;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** Ticks left of the red hurt flash (set when damage lands). */
    public int hurtTime;
    public int hurtDuration;
    public boolean swinging;
    public InteractionHand swingingArm;
    /** Arm-swing progress (ticks into the swing, and the drawn swing fraction now and last tick). */
    public int swingTime;
    public float oAttackAnim;
    public float attackAnim;
    /** Ticks since death (drives the death tilt). */
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    /** Movement input: sideways, up and forward (a player's keys, or a mob's wish). */
    public float xxa;
    public float zza;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        AttributeSupplier.Builder builder = AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.JUMP_STRENGTH);
        // The host mod gives its attributes (magicules, aura, spiritual health, ...) to every living entity.
        return TensuraAttributes.addTo(builder);
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    /** The entity's instance of the attribute, or null when it lacks that attribute. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    /** Sets health, kept within 0 and the maximum. */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    /** Heals on the server: LivingHealEvent may change the amount or cancel the heal. */
    public void heal(float amount) {
        // On the client this stub heals nothing; Minecraft's heal has no such side check.
        if (level().isClientSide()) return;
        net.neoforged.neoforge.event.entity.living.LivingHealEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingHealEvent(this, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        if (getHealth() > 0.0F) setHealth(getHealth() + event.getAmount());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public int getArmorValue() {
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        return armor == null ? 0 : (int) Math.floor(armor.getValue());
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Takes damage on the server: LivingIncomingDamageEvent may change the amount or cancel the hit;
     * what is left lowers health, the attacker is remembered, and at no health the entity dies.
     * Returns whether the hit landed.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || !isAlive() || isInvulnerableTo(source)) {
            return false;
        }
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return false;
        }
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        // Unlike Minecraft, armor, resistance and absorption never reduce the amount, and no
        // invulnerability ticks follow the hit.
        setHealth(getHealth() - event.getAmount());
        this.hurtDuration = 10;
        this.hurtTime = this.hurtDuration;
        if (getHealth() <= 0.0F) {
            die(source);
        }
        return true;
    }

    /** Kills outright: a generic-kill hit of unlimited strength (it bypasses invulnerability). */
    @Override
    public void kill() {
        hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL), Float.MAX_VALUE);
    }

    /** Whether no block stands between this entity's eyes and the other's, within 128 blocks in the same level. */
    public boolean hasLineOfSight(Entity other) {
        if (other == null || other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Posts LivingDeathEvent; a listener that cancels it keeps the entity in whatever state it left.
     * Otherwise the entity drops its loot (LivingDropsEvent may change or cancel it; the stand-in has
     * no loot tables, so there is none to start with) and, killed by a player, its experience
     * (LivingExperienceDropEvent may change it).
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled() || level().isClientSide()) {
            return;
        }
        // Unlike Minecraft, equipment is never dropped, and no dead flag or dying pose is set.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops,
                source.getEntity() instanceof net.minecraft.world.entity.player.Player)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player killer) {
            // Only the event is posted; no experience orbs spawn, unlike Minecraft, which drops
            // the event's amount.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this, killer, getBaseExperienceReward()));
        }
    }

    /** The experience this entity drops when a player kills it; none by default. */
    protected int getBaseExperienceReward() {
        return 0;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    /** The tick count at which the last attacker was set. */
    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /** The entity this one last hurt. */
    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(@Nullable LivingEntity target) {
        this.lastHurtMob = target;
    }

    public void setLastHurtByMob(@Nullable LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = this.tickCount;
    }

    // ---- pose and rotation ----

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // ---- arm swing ----

    /** Starts swinging the hand's arm; updateSelf also shows it to this entity's own client. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // updateSelf is ignored, swingTime is not reset and no client is told, unlike Minecraft.
        this.swinging = true;
        this.swingingArm = hand;
    }

    /** Whether items are never used up by this entity (a creative player). */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- riptide spin ----

    /** Starts a riptide-style spin attack lasting the given ticks, hitting for the damage with the stack. */
    public void startAutoSpinAttack(int ticks, float damage, ItemStack itemStack) {
    }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /**
     * Stores the effect. An effect of the same type already running is replaced only by a
     * stronger one, or by an equally strong one that lasts longer. Returns whether it changed.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect().value());
        if (current != null) {
            boolean stronger = effect.getAmplifier() > current.getAmplifier();
            boolean longer = effect.getAmplifier() == current.getAmplifier()
                    && (effect.isInfiniteDuration() || (!current.isInfiniteDuration() && effect.getDuration() > current.getDuration()));
            if (!stronger && !longer) {
                return false;
            }
        }
        if (source != null && effect.tensura$getSource() == null) {
            effect.tensura$setSource(source.getUUID());
        }
        // Minecraft merges into the running instance, keeps the weaker one hidden, applies
        // attribute modifiers and posts MobEffectEvent; this stub only stores it.
        activeEffects.put(effect.getEffect().value(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value()) != null;
    }

    /** Whether this entity may attack the target (living targets that are alive, by default); the host's subordinates never attack their owner. */
    public boolean canAttack(LivingEntity target) {
        return target.isAlive() && !SubordinateHelper.isSubordinate(target, this);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Moves by the input (x sideways, z forward) turned by the yaw and scaled by the speed; the
     * stand-in has no physics, so there is no friction, gravity or collision.
     */
    public void travel(net.minecraft.world.phys.Vec3 travelVector) {
        double length = travelVector.x * travelVector.x + travelVector.z * travelVector.z;
        if (length < 1.0E-7) {
            return;
        }
        double scale = length > 1.0 ? 1.0 / Math.sqrt(length) : 1.0;
        double sideways = travelVector.x * scale * speed;
        double forward = travelVector.z * scale * speed;
        double yaw = Math.toRadians(getYRot());
        double dx = sideways * Math.cos(yaw) - forward * Math.sin(yaw);
        double dz = forward * Math.cos(yaw) + sideways * Math.sin(yaw);
        setPos(getX() + dx, getY(), getZ() + dz);
    }

    /** One game tick: the entity ages and, on the server, its effects count down and a dead one lies dying. */
    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide()) {
            tickEffects();
            if (getHealth() <= 0.0F) {
                tickDeath();
            }
        }
    }

    /** A dead entity lies 20 ticks, then leaves the level. */
    protected void tickDeath() {
        if (++deathTime >= 20) {
            // Minecraft removes a dead entity with the KILLED reason and shows death particles;
            // this stub only discards it.
            discard();
        }
    }

    /** Counts every effect down one tick and drops those that ran out (called once per entity tick). */
    protected void tickEffects() {
        if (hurtTime > 0) {
            hurtTime--;
        }
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only health and gliding are saved; Minecraft also saves effects, attributes and more.
        tag.putFloat("Health", health);
        if (fallFlying) {
            tag.putBoolean("FallFlying", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        this.fallFlying = tag.getBoolean("FallFlying");
    }
}
