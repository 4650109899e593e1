/*
 * Implements a short-range shadow step and the stealth state that follows it. activate checks that
 * the player may teleport, is not burning and stands in darkness. It then searches along the look
 * direction for a dark spot to stand on, pays magicule, teleports, and stores an absolute end time
 * in persistent data next to four effects of the same length. tick, called by the race every
 * server tick, keeps the state only while darkness lasts, charges magicule each second and makes
 * weak mobs drop the player as target. The event handlers and tick all end the state through
 * clear, which removes the tag and effects together.
 */
package com.github.syrabex.troverhaul.race;

import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "troverhaul")
final class ShadowMovement {
    /**
     * Persistent-data key holding the game time at which the state ends; a missing key reads as 0,
     * which means no state.
     */
    private static final String TAG_UNTIL = "Troverhaul.Shadow.StepUntilGameTime";
    /**
     * Highest local light level that still counts as dark.
     */
    private static final int MAX_LIGHT = 7;
    private ShadowMovement() {}

    /**
     * Every refusal returns before magicule is paid, and the cooldown is set only after a
     * successful teleport.
     */
    static void activate(ManasRaceInstance instance, LivingEntity entity, Profile profile) {
        if (!(entity instanceof ServerPlayer player) || player.isSpectator()) return;
        if (SkillUtils.shouldCancelTeleportation(player)) {
            player.displayClientMessage(Component.translatable("troverhaul.race.shadow_step.restrained").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.isOnFire()) {
            player.displayClientMessage(Component.translatable("troverhaul.race.shadow_step.burning").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!isDark(player.level(), player.blockPosition())) {
            player.displayClientMessage(Component.translatable("troverhaul.race.shadow_step.requires_darkness").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        CompoundTag tag = player.getPersistentData();
        long gameTime = player.level().getGameTime();
        Vec3 destination = findDestination(player, profile.range());
        if (destination == null) {
            player.displayClientMessage(Component.translatable("troverhaul.race.shadow_step.no_destination").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A true result aborts here, so no teleport, state or cooldown happens.
        if (TroverhaulSkillHelper.outOfMagicule(player, profile.cost())) return;
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.9, player.getZ(), 18, 0.35, 0.55, 0.35, 0.03);
        player.teleportTo(level, destination.x, destination.y, destination.z, player.getYRot(), player.getXRot());
        // Clears fall distance gathered before the jump so it is not carried to the destination.
        player.resetFallDistance();
        level.sendParticles(ParticleTypes.SQUID_INK, destination.x, destination.y + 0.9, destination.z, 24, 0.35, 0.55, 0.35, 0.03);
        level.playSound(null, destination.x, destination.y, destination.z, TensuraSoundEvents.PRESENCE_CONCEALMENT.get(), player.getSoundSource(), 0.8F, 0.8F);
        // Example: at game time 1000 with 60 state ticks the deadline is 1060, and isShadowState
        // holds until the clock reaches 1060.
        tag.putLong(TAG_UNTIL, gameTime + profile.stateTicks());
        // The effects last exactly stateTicks, so they run out on the same tick as the deadline;
        // concealment and invisibility show no icon, while speed and weakness do.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), profile.stateTicks(), 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, profile.stateTicks(), 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, profile.stateTicks(), profile.speedAmplifier(), false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, profile.stateTicks(), 0, false, false, true));
        instance.setCooldown(profile.cooldownSeconds());
    }

    static void tick(LivingEntity entity, Profile profile) {
        if (!(entity instanceof ServerPlayer player) || player.level().isClientSide) return;
        CompoundTag tag = player.getPersistentData();
        long until = tag.getLong(TAG_UNTIL);
        // A missing tag (0) returns without clearing; a passed non-zero deadline clears once,
        // which removes the tag so later ticks take the 0 path.
        if (until <= player.level().getGameTime()) {
            if (until != 0L) clear(player);
            return;
        }
        if (!isDark(player.level(), player.blockPosition()) || player.isOnFire()) {
            clear(player);
            return;
        }
        player.resetFallDistance();
        // Once per second: drain is max(1, cost × 0.04), so cost 150 costs 6 per second and cost
        // 10 is raised to 1.
        if (player.tickCount % 20 == 0) {
            double drain = Math.max(1.0D, profile.cost() * 0.04D);
            if (TroverhaulSkillHelper.outOfMagicule(player, drain)) {
                clear(player);
                return;
            }
        }
        // Every 10 ticks, mobs within 18 blocks that target this player lose that target only if
        // their max health is below 100.
        if (player.tickCount % 10 == 0) {
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(18.0D))) {
                if (mob.getMaxHealth() < 100.0F && mob.getTarget() == player) mob.setTarget(null);
            }
            player.serverLevel().sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.7, player.getZ(), 2, 0.15, 0.25, 0.15, 0.01);
        }
    }

    /**
     * Strict comparison, so the state is already over on the tick that equals the deadline.
     */
    static boolean isShadowState(LivingEntity entity) {
        return entity.getPersistentData().getLong(TAG_UNTIL) > entity.level().getGameTime();
    }

    /**
     * The eye ray stops at block colliders and ignores fluids; on a hit it backs off 0.65 blocks.
     * Candidates are then measured from the feet, from that distance down to 2 in 0.5 steps.
     * Example: range 8 with a wall at 5 tries 4.35, 3.85, 3.35, 2.85 and 2.35. Returns the first
     * spot that can be stood on, is inside the world border and is dark, or null if none.
     */
    private static Vec3 findDestination(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 desired = start.add(player.getLookAngle().normalize().scale(range));
        HitResult hit = level.clip(new ClipContext(start, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maxDistance = hit.getType() == HitResult.Type.MISS ? range : Math.max(0.0D, hit.getLocation().distanceTo(start) - 0.65D);
        Vec3 look = player.getLookAngle().normalize();
        for (double distance = maxDistance; distance >= 2.0D; distance -= 0.5D) {
            Vec3 candidate = player.position().add(look.scale(distance));
            Vec3 safe = safePosition(player, candidate);
            if (safe == null || !level.getWorldBorder().isWithinBounds(net.minecraft.core.BlockPos.containing(safe))) continue;
            if (isDark(level, net.minecraft.core.BlockPos.containing(safe))) return safe;
        }
        return null;
    }

    /**
     * Tries floor(y) − 1, then floor(y), then floor(y) + 1, keeping x and z. A spot needs a sturdy
     * top face below the feet and room for the player's moved bounding box.
     */
    private static Vec3 safePosition(ServerPlayer player, Vec3 candidate) {
        ServerLevel level = player.serverLevel();
        for (int vertical = -1; vertical <= 1; vertical++) {
            Vec3 position = new Vec3(candidate.x, Math.floor(candidate.y) + vertical, candidate.z);
            net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(position);
            if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), net.minecraft.core.Direction.UP)) continue;
            AABB box = player.getBoundingBox().move(position.subtract(player.position()));
            if (level.noCollision(player, box)) return position;
        }
        return null;
    }

    /**
     * Under open sky in daytime this is never dark, whatever the light level; otherwise it needs a
     * maximum local brightness of 7 or less.
     */
    private static boolean isDark(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position) {
        boolean sunlightHidden = !level.isDay() || !level.canSeeSky(position);
        boolean torchesDimmed = level.getMaxLocalRawBrightness(position) <= MAX_LIGHT;
        return sunlightHidden && torchesDimmed;
    }

    /**
     * Effects are removed by type, so speed or weakness from any other source goes as well.
     */
    private static void clear(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_UNTIL);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        entity.removeEffect(MobEffects.INVISIBILITY);
        entity.removeEffect(MobEffects.MOVEMENT_SPEED);
        entity.removeEffect(MobEffects.WEAKNESS);
    }

    /**
     * Any melee attack ends the state.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (isShadowState(event.getEntity())) clear(event.getEntity());
    }

    /**
     * Two separate checks: a victim in the state is revealed only by reveal damage, while any
     * damaging entity in the state is revealed by every hit it causes, ranged or not.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (isShadowState(target) && isRevealDamage(event.getSource())) clear(target);
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof LivingEntity living && isShadowState(living)) clear(living);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (isShadowState(event.getEntity())) clear(event.getEntity());
    }

    /**
     * Beyond the fire tag, this matches damage type ids by substring, so an id such as
     * "lightning_bolt" also counts; an unregistered type without a key returns false.
     */
    private static boolean isRevealDamage(DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) return true;
        return source.typeHolder().unwrapKey().map(key -> {
            String path = key.location().getPath();
            return path.contains("light") || path.contains("holy") || path.contains("fire");
        }).orElse(false);
    }

    /**
     * range is in blocks and stateTicks in ticks; cooldownSeconds goes straight to setCooldown,
     * and speedAmplifier 0 means Speed I.
     */
    record Profile(double range, double cost, int stateTicks, int cooldownSeconds, int speedAmplifier) {}
}
