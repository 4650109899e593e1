/*
 * Implements an ultimate skill with three pressed modes and a toggled set of passives, plus extra
 * spiritual damage on the owner's physical hits. Ultra acceleration dashes along the view ray,
 * damaging each enemy near the path. Eye of the moon marks a player or place and recalls to it.
 * Parallel existence spawns a clone and swaps bodies with it. All per-owner state lives in the
 * skill instance's CompoundTag: the mark fields, the clone UUID and a tick counter. The clone
 * carries a protection flag and an owner UUID that the public static checks read. onTick, server
 * side only, migrates old flags, reapplies or strips the passives, drops stale clone references
 * and counts mastery ticks.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.config.TsukuyomiConfig;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Registered as an ULTIMATE skill. Each pressed mode reads its costs, ranges, damage and cooldowns
 * from CONFIG when it runs.
 */
public class TsukuyomiSkill extends Skill {
    /**
     * Read once when the class loads and shared by every instance of the skill.
     */
    private static final TsukuyomiConfig CONFIG = ConfigRegistry.getConfig(TsukuyomiConfig.class);
    /**
     * Mode indices are 0 to 2, matching getModes, the cycling in nextMode and the switches in
     * onPressed, getModeId and getMagiculeCost.
     */
    private static final int MODE_ULTRA_ACCELERATION = 0;
    private static final int MODE_EYE_OF_MOON = 1;
    private static final int MODE_PARALLEL_EXISTENCE = 2;
    /**
     * Passed only as the mode of the on-hit damage source. It lies outside 0 to 2, so cycling
     * never selects it and getMagiculeCost returns 0 for it.
     */
    private static final int INSTAKILL_INTERNAL_MODE = 99;
    /**
     * Effects last 220 ticks and are renewed once 80 or fewer remain, so a steady tick renews them
     * about every 140 ticks instead of every tick.
     */
    private static final int ESPIONAGE_EFFECT_DURATION = 220;
    private static final int ESPIONAGE_REFRESH_THRESHOLD = 80;

    /**
     * Modifier ids: ULTRA_SPEED_ACTION keys the attack speed modifier, and THOUGHT_ACCELERATION is
     * handed to ThoughtAccelerationSkill.onToggle.
     */
    private static final ResourceLocation THOUGHT_ACCELERATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "tsukuyomi_thought_acceleration");
    private static final ResourceLocation ULTRA_SPEED_ACTION = ResourceLocation.fromNamespaceAndPath("troverhaul", "tsukuyomi_ultra_speed_action");
    /**
     * Damage type of the dash path hits; it needs a matching damage type entry in the data
     * registry to resolve.
     */
    private static final ResourceKey<DamageType> TSUKUYOMI_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("troverhaul", "tsukuyomi"));

    /**
     * Per-passive flags from the older layout; they are only read for migration and are stripped
     * on every tick, toggle and forget.
     */
    private static final String TAG_THOUGHT_ACCELERATION = "Tsukuyomi.ThoughtAcceleration";
    private static final String TAG_ESPIONAGE = "Tsukuyomi.Espionage";
    private static final String TAG_ULTRA_SPEED_ACTION = "Tsukuyomi.UltraSpeedAction";
    /**
     * Counts consecutive ticks with the passives on, driving mastery gain in tickPassiveMastery.
     */
    private static final String TAG_ACTIVE_TICKS = "Tsukuyomi.ActiveTicks";
    /**
     * Eye mark data. TAG_EYE_MODE is "player" (UUID and name) or "location" (dimension, position,
     * rotation and a display name).
     */
    private static final String TAG_EYE_MODE = "Tsukuyomi.EyeMode";
    private static final String TAG_EYE_PLAYER = "Tsukuyomi.EyePlayer";
    private static final String TAG_EYE_NAME = "Tsukuyomi.EyeName";
    private static final String TAG_EYE_DIMENSION = "Tsukuyomi.EyeDimension";
    private static final String TAG_EYE_X = "Tsukuyomi.EyeX";
    private static final String TAG_EYE_Y = "Tsukuyomi.EyeY";
    private static final String TAG_EYE_Z = "Tsukuyomi.EyeZ";
    private static final String TAG_EYE_YAW = "Tsukuyomi.EyeYaw";
    private static final String TAG_EYE_PITCH = "Tsukuyomi.EyePitch";
    /**
     * UUID of the current clone; its presence alone keeps canTick true.
     */
    private static final String TAG_PARALLEL_CLONE = "Tsukuyomi.ParallelClone";

    /**
     * Stored in the clone's persistent data. The protected key is also added as an entity tag, and
     * either marker satisfies isProtectedParallelExistence.
     */
    public static final String TAG_PARALLEL_PROTECTED = "Troverhaul.Tsukuyomi.ParallelProtected";
    public static final String TAG_PARALLEL_OWNER = "Troverhaul.Tsukuyomi.ParallelOwner";

    public TsukuyomiSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/tsukuyomi.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around the three modes, forward or backward depending on reverse.
        return TroverhaulSkillMath.cycleMode(mode, this.getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any unknown mode falls back to the ultra acceleration id, and so to its translation key
        // in getModeName.
        return switch (mode) {
            case MODE_EYE_OF_MOON -> "eye_of_moon";
            case MODE_PARALLEL_EXISTENCE -> "parallel_existence";
            default -> "ultra_acceleration";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.tsukuyomi.mode." + this.getModeId(instance, curMode));
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.tsukuyomi");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.tsukuyomi.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000.0;
    }

    @Override
    public double getObtainingEpCost() {
        return 4_000_000.0;
    }

    @Override
    public int getMaxMastery() {
        return 6000;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Without a skill storage the requirement fails; otherwise the check is delegated with the
        // prospective EP.
        Skills storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && UltimateEvolutionProgress.hasTsukuyomiRequirements(entity, storage, newEP);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are read live from config; any other mode, including 99, costs nothing here.
        return switch (mode) {
            case MODE_ULTRA_ACCELERATION -> CONFIG.ultraAccelerationMagiculeCost;
            case MODE_EYE_OF_MOON -> CONFIG.eyeOfMoonMagiculeCost;
            case MODE_PARALLEL_EXISTENCE -> CONFIG.parallelExistenceMagiculeCost;
            default -> 0.0;
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        return instance.isToggled() || tag != null && (
                tag.getBoolean(TAG_THOUGHT_ACCELERATION)
                || tag.getBoolean(TAG_ESPIONAGE)
                || tag.getBoolean(TAG_ULTRA_SPEED_ACTION)
                || tag.hasUUID(TAG_PARALLEL_CLONE));
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Instances with negative mastery cannot be toggled.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All passive and clone state is server owned; client ticks do nothing.
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        boolean passives = instance.isToggled();
        // Older saves stored each passive as its own flag; migrate them into the toggle state
        if (!passives && hasLegacyPassiveTags(tag)) {
            instance.setToggled(true);
            passives = true;
        }
        // Cleared every tick, so the migration above happens at most once per stored flag set.
        clearLegacyPassiveTags(instance);
        // Passives are re-sent each tick with the current toggle state. When off, each helper
        // removes only what this skill applied.
        applyThoughtAcceleration(instance, entity, passives);
        applyEspionage(instance, entity, passives);
        applyUltraSpeed(instance, entity, passives);
        // Runs before the mastery tick, and only drops the clone UUID when the entity is loaded
        // but no longer valid.
        cleanupParallelClone(instance, entity);

        tickPassiveMastery(instance, entity, passives);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only players on the server can use the pressed modes.
        if (!(entity instanceof Player player) || entity.level().isClientSide()) return;

        switch (mode) {
            case MODE_ULTRA_ACCELERATION -> this.ultraAcceleration(instance, player, mode);
            case MODE_EYE_OF_MOON -> this.eyeOfMoon(instance, player, mode);
            case MODE_PARALLEL_EXISTENCE -> this.parallelExistence(instance, player, mode);
            // Reached only for a mode outside 0 to 2, which normal cycling does not produce.
            default -> player.displayClientMessage(
                    Component.translatable("troverhaul.skill.tsukuyomi.instakill_hint")
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    true);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Each early return leaves the hit untouched: the skill must be in a slot, the source must
        // be the owner's own physical attack, and the instakill magicule cost must be affordable.
        if (!isInSlot(entity, instance)) return true;
        if (source.getEntity() != entity || !TensuraDamageHelper.isPhysicalAttack(source)) return true;
        if (TroverhaulSkillHelper.outOfMagicule(entity, CONFIG.instakillMagiculeCost)) return true;

        // The extra hit uses MOB_ATTACK with the bypass settings from createBypassSource, so it
        // ignores dodges and resistance and barriers up to level 3.
        DamageSource damageSource = createBypassSource(instance, entity, DamageTypes.MOB_ATTACK, INSTAKILL_INTERNAL_MODE);
        float damage = instance.isMastered(entity) ? CONFIG.instakillDamageMastered : CONFIG.instakillDamage;
        // Mastery and smoke are added only when the spiritual hurt call reports success.
        if (TensuraDamageHelper.directSpiritualHurt(target, entity, damageSource, damage)) {
            TroverhaulSkillMath.addMastery(instance, entity, 2);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE);
        }
        // The result reflects whether the target survived the extra damage.
        return target.isAlive();
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and instances still being learned (negative mastery) keep Shadow
        // Striker.
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0) return;

        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) {
            // Learning this skill removes Shadow Striker from the same storage if present.
            storage.getSkill(UniqueSkills.SHADOW_STRIKER.get()).ifPresent(storage::forgetSkill);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Every passive is forced off before the state is cleared, so no attribute modifier or
        // owned effect outlives the skill.
        applyThoughtAcceleration(instance, entity, false);
        applyEspionage(instance, entity, false);
        applyUltraSpeed(instance, entity, false);
        // The clone is discarded only if it is loaded and still valid; the UUID is removed either
        // way.
        CloneEntity clone = getParallelClone(instance, entity);
        if (clone != null) clone.discard();
        instance.getOrCreateTag().remove(TAG_PARALLEL_CLONE);
        clearLegacyPassiveTags(instance);
        instance.getOrCreateTag().remove(TAG_ACTIVE_TICKS);
        instance.markDirty();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        setPassiveBundle(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        setPassiveBundle(instance, entity, false);
    }

    /**
     * Dash to the first collider in view, damaging along the way. Nothing happens if the level is
     * not a ServerLevel or the teleport cost cannot be paid.
     */
    private void ultraAcceleration(ManasSkillInstance instance, Player player, int mode) {
        if (!(player.level() instanceof ServerLevel level)) return;

        // The range is at least 1 block, even if config sets it lower.
        double range = Math.max(1.0, CONFIG.ultraAccelerationRange);
        Vec3 start = player.getEyePosition();
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(
                level, player, ClipContext.Fluid.NONE, ClipContext.Block.COLLIDER, range);
        Vec3 hit = result.getLocation();
        Vec3 look = player.getLookAngle().normalize();
        // On a miss the ray end is used as is. On a block hit the destination backs off 0.75 along
        // the view, e.g. a wall at 10 blocks gives 9.25, so the point is not inside the block.
        Vec3 destination = result.getType() == HitResult.Type.MISS
                ? hit
                : hit.subtract(look.scale(0.75));
        // May return the player's own position if the point is outside the world border or no open
        // spot is found.
        destination = safeDestination(level, player, destination);

        // The cost is checked before anything else, so a failed payment skips damage, teleport,
        // mastery and cooldown.
        if (TroverhaulSkillHelper.outOfUltimateTeleportCost(
                player, level.dimension(), destination.x(), destination.y(), destination.z())) return;

        // Damage runs from the eye to the destination before the teleport, while start is still
        // the pre-dash eye position.
        this.damageUltraAccelerationPath(instance, player, start, destination, mode);
        // Rotation is kept; falling distance is reset and any vehicle is left so the player
        // arrives standing.
        SpawnPointHelper.teleportToAcrossDimensions(player, level.dimension(), destination.x(), destination.y(), destination.z(), player.getYRot(), player.getXRot());
        player.resetFallDistance();
        player.unRide();
        player.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, destination.x(), destination.y(), destination.z(),
                TensuraSoundEvents.INSTANT_MOVE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        TroverhaulSkillMath.addMastery(instance, player, 10);
        instance.setCoolDown(CONFIG.ultraAccelerationCooldown, mode);
    }

    /**
     * Sneaking recalls to the stored mark. Otherwise the mode pays magicule and marks a looked-at
     * player, or falls back to the looked-at location.
     */
    private void eyeOfMoon(ManasSkillInstance instance, Player player, int mode) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (player.isShiftKeyDown()) {
            // The recall pays no magicule here; teleportToEyeMark applies only the teleport cost
            // and its own cooldown.
            teleportToEyeMark(instance, player, level, mode);
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) return;

        LivingEntity looked = TroverhaulSkillHelper.getTargetingEntity(player, CONFIG.eyeOfMoonRange, true);
        // Only another online player counts as a player mark; mobs or no target lead to a location
        // mark.
        if (looked instanceof ServerPlayer target && target != player) {
            this.markEyePlayer(instance, player, target);
        } else {
            this.markEyeLocation(instance, player, level);
        }
        TroverhaulSkillMath.addMastery(instance, player, 4);
        instance.setCoolDown(CONFIG.eyeOfMoonCooldown, mode);
    }

    /**
     * Sneaking dismisses an existing clone for free and with no cooldown. Otherwise the mode pays
     * magicule and either creates a clone or swaps bodies with the current one.
     */
    private void parallelExistence(ManasSkillInstance instance, Player player, int mode) {
        if (!(player.level() instanceof ServerLevel level)) return;

        CloneEntity clone = getParallelClone(instance, player);
        if (player.isShiftKeyDown()) {
            if (clone != null) {
                clearParallelClone(instance, clone);
                player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.parallel_dismissed")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) return;

        if (clone == null) {
            // The clone spawns parallelExistenceSpawnDistance blocks ahead of the player's feet
            // along the view. The spot is not checked with safeDestination.
            Vec3 pos = player.position().add(player.getLookAngle().normalize().scale(CONFIG.parallelExistenceSpawnDistance));
            // The first clone gets copies of the owner's equipment as fake items rather than the
            // real inventory.
            CloneEntity newClone = spawnParallelClone(instance, player, level, pos, false);
            setParallelClone(instance, newClone);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.parallel_created", newClone.getDisplayName())
                    .withStyle(ChatFormatting.DARK_PURPLE));
        } else {
            swapWithParallelClone(instance, player, clone);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.parallel_swapped")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        TroverhaulSkillMath.addMastery(instance, player, 12);
        instance.setCoolDown(CONFIG.parallelExistenceCooldown, mode);
    }

    /**
     * Recall to the stored mark. A cooldown and mastery are given only on a successful teleport.
     */
    private void teleportToEyeMark(ManasSkillInstance instance, Player player, ServerLevel currentLevel, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_EYE_MODE)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.no_mark")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        String markName = tag.getString(TAG_EYE_NAME);
        String eyeMode = tag.getString(TAG_EYE_MODE);
        // A player mark needs the target online and alive. Otherwise control falls through to the
        // mark_missing message without clearing the mark.
        if ("player".equals(eyeMode) && tag.hasUUID(TAG_EYE_PLAYER)) {
            UUID uuid = tag.getUUID(TAG_EYE_PLAYER);
            ServerPlayer targetPlayer = currentLevel.getServer().getPlayerList().getPlayer(uuid);
            if (targetPlayer != null && targetPlayer.isAlive()) {
                // The cost is computed against the target's current dimension and position, not
                // where they were marked.
                if (TroverhaulSkillHelper.outOfUltimateTeleportCost(
                        player, targetPlayer.serverLevel().dimension(),
                        targetPlayer.getX(), targetPlayer.getY(), targetPlayer.getZ())) return;
                SpawnPointHelper.teleportToAcrossDimensions(
                        player, targetPlayer.serverLevel().dimension(),
                        targetPlayer.getX(), targetPlayer.getY(), targetPlayer.getZ(),
                        targetPlayer.getYRot(), targetPlayer.getXRot());
                player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.teleported", targetPlayer.getDisplayName())
                        .withStyle(ChatFormatting.DARK_PURPLE));
                TroverhaulSkillMath.addMastery(instance, player, 6);
                instance.setCoolDown(CONFIG.eyeOfMoonCooldown, mode);
                return;
            }
        } else if ("location".equals(eyeMode)) {
            ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString(TAG_EYE_DIMENSION));
            if (dimensionId != null) {
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
                double x = tag.getDouble(TAG_EYE_X);
                double y = tag.getDouble(TAG_EYE_Y);
                double z = tag.getDouble(TAG_EYE_Z);
                if (TroverhaulSkillHelper.outOfUltimateTeleportCost(player, dimension, x, y, z)) return;
                SpawnPointHelper.teleportToAcrossDimensions(
                        player, dimension, x, y, z,
                        tag.getFloat(TAG_EYE_YAW), tag.getFloat(TAG_EYE_PITCH));
                player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.teleported", markName)
                        .withStyle(ChatFormatting.DARK_PURPLE));
                TroverhaulSkillMath.addMastery(instance, player, 6);
                instance.setCoolDown(CONFIG.eyeOfMoonCooldown, mode);
                return;
            }
        }

        player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.mark_missing")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Stores a player mark. The location fields from an earlier location mark stay in the tag but
     * are ignored, since TAG_EYE_MODE selects which fields are read.
     */
    private void markEyePlayer(ManasSkillInstance instance, Player player, ServerPlayer target) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_EYE_MODE, "player");
        tag.putUUID(TAG_EYE_PLAYER, target.getUUID());
        tag.putString(TAG_EYE_NAME, target.getGameProfile().getName());
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.marked_player", target.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Stores a location mark within eyeOfMoonRange. The point is passed through safeDestination,
     * so an unsafe spot records the player's own position.
     */
    private void markEyeLocation(ManasSkillInstance instance, Player player, ServerLevel level) {
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(
                level, player, ClipContext.Fluid.NONE, ClipContext.Block.COLLIDER, CONFIG.eyeOfMoonRange);
        Vec3 location = result.getLocation();
        Vec3 safe = safeDestination(level, player, location);
        // The display name truncates coordinates toward zero, e.g. x = -3.7 shows as -3, while the
        // stored doubles keep full precision.
        String name = "%s [%d, %d, %d]".formatted(
                level.dimension().location(), (int) safe.x(), (int) safe.y(), (int) safe.z());
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_EYE_MODE, "location");
        // The old player UUID is removed so a later recall cannot follow a stale player mark.
        tag.remove(TAG_EYE_PLAYER);
        tag.putString(TAG_EYE_NAME, name);
        tag.putString(TAG_EYE_DIMENSION, level.dimension().location().toString());
        tag.putDouble(TAG_EYE_X, safe.x());
        tag.putDouble(TAG_EYE_Y, safe.y());
        tag.putDouble(TAG_EYE_Z, safe.z());
        tag.putFloat(TAG_EYE_YAW, player.getYRot());
        tag.putFloat(TAG_EYE_PITCH, player.getXRot());
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.marked_location", name)
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Hits each living, non-allied entity other than the player once along the dash line and draws
     * portal particles at each sample point.
     */
    private void damageUltraAccelerationPath(ManasSkillInstance instance, Player player, Vec3 start, Vec3 end, int mode) {
        Level level = player.level();
        Set<UUID> hit = new HashSet<>();
        Vec3 movement = end.subtract(start);
        // Samples every block of travel: a length of 4.3 gives steps = 5 and points at 0 to 5
        // blocks, the last 0.7 past the end. With zero length, normalize yields a zero vector and
        // every sample sits at start.
        double steps = Math.max(1.0, Math.ceil(movement.length()));
        Vec3 direction = movement.normalize();
        DamageSource source = createBypassSource(instance, player, TSUKUYOMI_DAMAGE, mode);

        // Walk the travelled line one block at a time, hitting each entity at most once
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(direction.scale(i));
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.PORTAL, point.x(), point.y(), point.z(), 2, 0.15, 0.15, 0.15, 0.02);
            }
            // The search box is the block at the sample inflated by the interaction range, but
            // never less than 2 blocks, so short reach still sweeps a wide path.
            AABB aabb = new AABB(BlockPos.containing(point)).inflate(Math.max(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 2.0));
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, aabb,
                    candidate -> candidate != player && candidate.isAlive() && !candidate.isAlliedTo(player))) {
                // The UUID set blocks repeat hits from overlapping boxes of neighbouring samples.
                if (hit.add(target.getUUID())) {
                    TensuraDamageHelper.directSpiritualHurt(target, player, source, CONFIG.ultraAccelerationDamage);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SWEEP_ATTACK);
                }
            }
        }
    }

    /**
     * Builds the source through the superclass. The spiritual flag and the level 3 resistance,
     * barrier and dodge bypasses are applied only when the result is a TensuraDamageSource;
     * otherwise it is returned unchanged.
     */
    private DamageSource createBypassSource(ManasSkillInstance instance, LivingEntity entity, ResourceKey<DamageType> type, int mode) {
        DamageSource source = createSource(instance, entity, type, mode);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
            tensuraSource.tensura$setResistanceBypassLevel(3.0F);
            tensuraSource.tensura$setBarrierBypassLevel(3.0F);
            tensuraSource.tensura$setDodgeBypass();
        }
        return source;
    }

    /**
     * Turns a desired point into a standable one. Y is clamped to [minBuildHeight + 1,
     * maxBuildHeight - 2], the position must be inside the world border, and the search tries
     * offsets 0 to 3 up, then 1 to 5 down.
     */
    private static Vec3 safeDestination(ServerLevel level, LivingEntity entity, Vec3 destination) {
        double x = destination.x();
        double y = Math.max(level.getMinBuildHeight() + 1, Math.min(level.getMaxBuildHeight() - 2, destination.y()));
        double z = destination.z();
        BlockPos pos = BlockPos.containing(x, y, z);
        // Outside the border, the fallback is the entity's current position, so callers teleport
        // in place.
        if (!level.getWorldBorder().isWithinBounds(pos)) return entity.position();
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos candidate = pos.above(dy);
            // The first clear candidate wins, and its floor position is returned. For example, if
            // the target block and the one above are solid but two up is clear, the result comes
            // from dy = 2.
            if (isSafe(level, candidate)) return ObjectSelectionHelper.getFloorPos(candidate);
        }
        for (int dy = 1; dy <= 5; dy++) {
            BlockPos candidate = pos.below(dy);
            if (isSafe(level, candidate)) return ObjectSelectionHelper.getFloorPos(candidate);
        }
        // Nothing clear within the nine candidates also falls back to the entity's current
        // position.
        return entity.position();
    }

    /**
     * A spot counts only when the block and the one above both have empty collision shapes.
     */
    private static boolean isSafe(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    /**
     * Shared by the toggle handlers. Clearing the tick counter when turning off restarts mastery
     * counting from zero on the next activation.
     */
    private void setPassiveBundle(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        clearLegacyPassiveTags(instance);
        applyThoughtAcceleration(instance, entity, active);
        applyEspionage(instance, entity, active);
        applyUltraSpeed(instance, entity, active);
        if (!active) instance.getOrCreateTag().remove(TAG_ACTIVE_TICKS);
        instance.markDirty();
    }

    private static boolean hasLegacyPassiveTags(CompoundTag tag) {
        return tag.getBoolean(TAG_THOUGHT_ACCELERATION)
                || tag.getBoolean(TAG_ESPIONAGE)
                || tag.getBoolean(TAG_ULTRA_SPEED_ACTION);
    }

    private static void clearLegacyPassiveTags(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_THOUGHT_ACCELERATION);
        tag.remove(TAG_ESPIONAGE);
        tag.remove(TAG_ULTRA_SPEED_ACTION);
    }

    private static void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, active);
    }

    /**
     * When off, only concealment and invisibility applied by this skill are removed. When on, both
     * are kept running via refreshEspionageEffect.
     */
    private static void applyEspionage(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        if (!active) {
            removeOwnedEspionageEffect(instance, entity, TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
            removeOwnedEspionageEffect(instance, entity, MobEffects.INVISIBILITY);
            return;
        }
        // The level is at least 1, and the amplifier is level - 1, e.g. a configured level of 3
        // gives amplifier 2. Invisibility always uses amplifier 0.
        int level = Math.max(1, instance.isMastered(entity)
                ? CONFIG.espionageConcealmentLevelMastered
                : CONFIG.espionageConcealmentLevel);
        refreshEspionageEffect(instance, entity,
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), level - 1);
        refreshEspionageEffect(instance, entity, MobEffects.INVISIBILITY, 0);
    }

    private static void refreshEspionageEffect(ManasSkillInstance instance, LivingEntity entity, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance current = entity.getEffect(effect);
        // Reapplies when the effect is missing, when the amplifier changed (e.g. after mastering),
        // or when 80 or fewer ticks remain.
        if (current == null || current.getAmplifier() != amplifier || current.getDuration() <= ESPIONAGE_REFRESH_THRESHOLD) {
            // Created with the ambient, particle and icon flags all false. It is tagged with the
            // owner UUID and this skill so removeOwnedEspionageEffect can recognise it later.
            MobEffectInstance refreshed = new MobEffectInstance(
                    effect, ESPIONAGE_EFFECT_DURATION, amplifier, false, false, false);
            ((TensuraMobEffectInstance) refreshed).tensura$setSource(entity.getUUID());
            ((TensuraMobEffectInstance) refreshed).tensura$setSourceAbility(instance.getSkill(), -1);
            entity.addEffect(refreshed, entity);
        }
    }

    private static void removeOwnedEspionageEffect(ManasSkillInstance instance, LivingEntity entity, Holder<MobEffect> effect) {
        MobEffectInstance current = entity.getEffect(effect);
        // The cast relies on every MobEffectInstance also being a TensuraMobEffectInstance.
        // Effects whose source ability is another skill, or none, are left in place.
        TensuraMobEffectInstance source = current == null ? null : (TensuraMobEffectInstance) current;
        if (source != null && source.tensura$getSourceAbility() != null
                && source.tensura$getSourceAbility().getSkill() == instance.getSkill()) {
            entity.removeEffect(effect);
        }
    }

    /**
     * Entities without attack speed are skipped. Otherwise the modifier keyed by
     * ULTRA_SPEED_ACTION is added, or replaced so per-tick calls never stack, and its amount
     * switches when mastered.
     */
    private static void applyUltraSpeed(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) return;
        if (!active) {
            attackSpeed.removeModifier(ULTRA_SPEED_ACTION);
            return;
        }
        double amount = instance.isMastered(entity)
                ? CONFIG.ultraSpeedAttackSpeedMastered
                : CONFIG.ultraSpeedAttackSpeed;
        attackSpeed.addOrReplacePermanentModifier(new AttributeModifier(
                ULTRA_SPEED_ACTION, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Counts ticks while active and grants one mastery point every 100, about every 5 seconds at
     * 20 ticks per second. The count is removed when inactive.
     */
    private void tickPassiveMastery(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!active) {
            tag.remove(TAG_ACTIVE_TICKS);
            return;
        }
        int ticks = tag.getInt(TAG_ACTIVE_TICKS) + 1;
        tag.putInt(TAG_ACTIVE_TICKS, ticks);
        if (ticks % 100 == 0) instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    /**
     * Summons a body double copying all skills, with max magicule and aura floored at 1 and
     * current energy capped at those maxima. Spiritual health is copied, and health is capped by
     * the clone's max health.
     */
    private CloneEntity spawnParallelClone(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, Vec3 position, boolean copyInventory) {
        double maxMagicule = Math.max(1.0, EnergyHelper.getBaseMaxMagicule(entity));
        double maxAura = Math.max(1.0, EnergyHelper.getBaseMaxAura(entity));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        CloneEntity clone = BodyDoubleSkill.summonClone(
                instance, entity, level, maxMagicule, existence.getMagicule(), CloneEntity.CopySkill.ALL, position);
        EnergyHelper.setMaxMagicule(clone, maxMagicule);
        EnergyHelper.setMaxAura(clone, maxAura);
        IExistence cloneExistence = TensuraStorages.getExistenceFrom(clone);
        cloneExistence.setMagicule(Math.min(existence.getMagicule(), maxMagicule));
        cloneExistence.setAura(Math.min(existence.getAura(), maxAura));
        cloneExistence.setSpiritualHealth(existence.getSpiritualHealth());
        cloneExistence.markDirty();
        clone.setHealth(Math.min(entity.getHealth(), clone.getMaxHealth()));

        CloneEntity.copyEffects(entity, clone);
        CloneEntity.copyStatusEffect(entity, clone, CloneEntity.CopySkill.ALL, false);
        // Real inventory copying is used only on swaps. Players copy the whole inventory, and
        // other entities copy equipment. The first spawn gets per-slot copies as fake items.
        if (copyInventory && entity instanceof Player player) {
            clone.copyInventory(player);
        } else if (copyInventory) {
            clone.copyEquipments(entity);
        } else {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = entity.getItemBySlot(slot).copy();
                clone.addFakeItem(slot, stack);
            }
        }
        // Marks the clone as protected and owned, which getParallelClone and validateParallelClone
        // require.
        tagParallelClone(clone, entity.getUUID());
        return clone;
    }

    /**
     * Trades places with the existing clone. The old clone's position, rotation and dimension are
     * read first. The new clone is spawned from the player before the player takes on the old
     * clone's state; reversing this would give the new clone the old clone's stats.
     */
    private void swapWithParallelClone(ManasSkillInstance instance, Player player, CloneEntity oldClone) {
        if (!(player.level() instanceof ServerLevel playerLevel)) return;

        // If the clone's level is not a ServerLevel, the player's level is used as the destination
        // dimension.
        ServerLevel cloneLevel = oldClone.level() instanceof ServerLevel serverLevel ? serverLevel : playerLevel;
        Vec3 playerPos = player.position();
        Vec3 clonePos = oldClone.position();
        float cloneYaw = oldClone.getYRot();
        float clonePitch = oldClone.getXRot();

        CloneEntity newClone = spawnParallelClone(instance, player, playerLevel, playerPos, true);

        IExistence playerExistence = TensuraStorages.getExistenceFrom(player);
        IExistence oldCloneExistence = TensuraStorages.getExistenceFrom(oldClone);
        // The player gets the old clone's health, at least 1 and at most the player's max, plus
        // its magicule, aura and spiritual health.
        player.setHealth(Math.max(1.0F, Math.min(oldClone.getHealth(), player.getMaxHealth())));
        playerExistence.setMagicule(oldCloneExistence.getMagicule());
        playerExistence.setAura(oldCloneExistence.getAura());
        playerExistence.setSpiritualHealth(oldCloneExistence.getSpiritualHealth());
        playerExistence.markDirty();

        // Inventory and effects come back from the old clone before it is removed; removing it
        // first would lose them.
        oldClone.copyInventoryOntoOwner(player, true);
        CloneEntity.copyStatusEffect(oldClone, player, CloneEntity.CopySkill.ALL, true);
        CloneEntity.copyEffects(oldClone, player);
        oldClone.remove();

        SpawnPointHelper.teleportToAcrossDimensions(
                player, cloneLevel.dimension(), clonePos.x(), clonePos.y(), clonePos.z(), cloneYaw, clonePitch);
        // Flags the player so the position change is sent to clients right after the
        // cross-dimension teleport.
        player.hurtMarked = true;
        setParallelClone(instance, newClone);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    /**
     * Returns null when there is no stored UUID, no server, the entity is not loaded, lacks the
     * protection marker or is not owned by this owner.
     */
    private CloneEntity getParallelClone(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.hasUUID(TAG_PARALLEL_CLONE) || owner.getServer() == null) return null;
        UUID uuid = tag.getUUID(TAG_PARALLEL_CLONE);
        Entity entity = findLoadedEntity(owner, uuid);
        if (entity instanceof CloneEntity clone && isProtectedParallelExistence(clone) && clone.isOwnedBy(owner)) {
            return clone;
        }
        return null;
    }

    private void setParallelClone(ManasSkillInstance instance, CloneEntity clone) {
        instance.getOrCreateTag().putUUID(TAG_PARALLEL_CLONE, clone.getUUID());
        instance.markDirty();
    }

    /**
     * Protection data is stripped before discard, so the discarded entity no longer passes
     * isProtectedParallelExistence.
     */
    private void clearParallelClone(ManasSkillInstance instance, CloneEntity clone) {
        instance.getOrCreateTag().remove(TAG_PARALLEL_CLONE);
        clone.getPersistentData().remove(TAG_PARALLEL_PROTECTED);
        clone.getPersistentData().remove(TAG_PARALLEL_OWNER);
        clone.discard();
        instance.markDirty();
    }

    /**
     * An unloaded clone keeps its UUID so it can be found again later. Only a loaded entity that
     * fails the validity checks loses its reference.
     */
    private void cleanupParallelClone(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_PARALLEL_CLONE)) return;
        Entity loaded = findLoadedEntity(entity, tag.getUUID(TAG_PARALLEL_CLONE));
        if (loaded != null && getParallelClone(instance, entity) == null) {
            tag.remove(TAG_PARALLEL_CLONE);
            instance.markDirty();
        }
    }

    /**
     * Sets the persistent flag, the owner UUID and the entity tag together; the two-argument check
     * and validateParallelClone read the owner UUID.
     */
    private static void tagParallelClone(CloneEntity clone, UUID owner) {
        CompoundTag data = clone.getPersistentData();
        data.putBoolean(TAG_PARALLEL_PROTECTED, true);
        data.putUUID(TAG_PARALLEL_OWNER, owner);
        clone.addTag(TAG_PARALLEL_PROTECTED);
    }

    /**
     * Either the persistent flag or the entity tag is enough to count as protected.
     */
    public static boolean isProtectedParallelExistence(LivingEntity entity) {
        return entity instanceof CloneEntity
                && (entity.getPersistentData().getBoolean(TAG_PARALLEL_PROTECTED)
                || entity.getTags().contains(TAG_PARALLEL_PROTECTED));
    }

    /**
     * True for a protected clone unless the controller is its recorded owner. A null controller,
     * or a clone with no stored owner, also yields true.
     */
    public static boolean isProtectedParallelExistence(LivingEntity entity, LivingEntity controller) {
        if (!isProtectedParallelExistence(entity)) return false;
        CompoundTag tag = entity.getPersistentData();
        return controller == null
                || !tag.hasUUID(TAG_PARALLEL_OWNER)
                || !controller.getUUID().equals(tag.getUUID(TAG_PARALLEL_OWNER));
    }

    /**
     * Discards protected clones with no owner UUID, or whose online owner's Tsukuyomi tag does not
     * point at this entity. Clones of offline owners, and client-side entities, are left alone.
     */
    public static void validateParallelClone(LivingEntity entity) {
        if (!isProtectedParallelExistence(entity) || entity.getServer() == null) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.hasUUID(TAG_PARALLEL_OWNER)) {
            entity.discard();
            return;
        }
        ServerPlayer owner = entity.getServer().getPlayerList().getPlayer(data.getUUID(TAG_PARALLEL_OWNER));
        if (owner == null) return;

        Skills skills = SkillAPI.getSkillsFrom(owner);
        ManasSkillInstance instance = skills == null ? null
                : skills.getSkill(SkillRegistry.TSUKUYOMI.get()).orElse(null);
        CompoundTag skillTag = instance == null ? null : instance.getTag();
        if (skillTag == null
                || !skillTag.hasUUID(TAG_PARALLEL_CLONE)
                || !entity.getUUID().equals(skillTag.getUUID(TAG_PARALLEL_CLONE))) {
            entity.discard();
        }
    }

    /**
     * Searches every server level and returns the first match, so clones in other dimensions are
     * found too. Without a server the result is null.
     */
    private static Entity findLoadedEntity(LivingEntity owner, UUID uuid) {
        if (owner.getServer() == null) return null;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }
}
