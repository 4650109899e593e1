/*
 * Charges magicule costs for skills, finds the living entity a user is aiming at, and applies mob
 * effects for skills. Costs come either from a skill instance or from teleport distance, and all
 * of them pass through one charging routine. That routine first offers the charge to
 * MagiculeRedirectHelper, then falls back to deducting from a player's stored magicule and syncing
 * it. Every cost check returns true when the caster cannot pay, so callers should abort on true.
 */
package com.github.syrabex.troverhaul.util;

import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TroverhaulSkillHelper {
    private TroverhaulSkillHelper() {}

    /**
     * Skills that are not a TensuraSkill cost 0, which the overload below treats as free: it
     * returns false without charging anything.
     */
    public static boolean outOfMagicule(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = 0.0D;
        if (instance.getSkill() instanceof TensuraSkill tensuraSkill) {
            cost = tensuraSkill.getMagiculeCost(entity, instance, mode);
        }
        return outOfMagicule(entity, cost);
    }

    /**
     * Returns true when the entity cannot pay, and false when the charge succeeded or nothing was
     * owed.
     */
    public static boolean outOfMagicule(LivingEntity entity, double amount) {
        // Zero or negative amounts are free, and no redirect is attempted for them.
        if (amount <= 0.0D) {
            return false;
        }
        // A non-null answer from the redirect helper settles the outcome by itself, and true also
        // shows the shortage message; null means the usual player handling follows.
        Boolean redirected = MagiculeRedirectHelper.tryDirectSentientBeingCharge(entity, amount);
        if (redirected != null) {
            if (redirected) {
                sendLackMagiculeMessage(entity);
            }
            return redirected;
        }
        // Non-players and creative players pay nothing and are never reported as out.
        if (!(entity instanceof Player player) || player.isCreative()) {
            return false;
        }
        double current = TensuraPlayerCapability.getMagicule(player);
        // The balance is checked before subtracting, so a shortage deducts nothing and the balance
        // never goes negative.
        if (current < amount) {
            sendLackMagiculeMessage(player);
            return true;
        }
        TensuraPlayerCapability.setMagicule(player, current - amount);
        // The stored value is synced right after it is lowered.
        TensuraPlayerCapability.sync(player);
        return false;
    }

    /**
     * One magicule per block of straight-line distance from the current position, plus a flat
     * 10000 when the target is another dimension; 30 blocks away costs 30, or 10030 across
     * dimensions.
     */
    public static double ultimateTeleportCost(LivingEntity entity, ResourceKey<Level> target, double x, double y, double z) {
        double cost = Math.sqrt(entity.distanceToSqr(x, y, z)) * 1.0D;
        if (!entity.level().dimension().equals(target)) {
            cost += 10000.0D;
        }
        return cost;
    }

    public static boolean outOfUltimateTeleportCost(LivingEntity entity, ResourceKey<Level> target, double x, double y, double z) {
        return outOfMagicule(entity, ultimateTeleportCost(entity, target, x, y, z));
    }

    /**
     * Only players see the message; the true flag shows it above the hotbar instead of in chat.
     */
    private static void sendLackMagiculeMessage(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Returns the nearest living entity whose hitbox the look ray crosses within range and before
     * the first solid block, or null if there is none.
     */
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean includeAllies) {
        Vec3 eyePosition = user.getEyePosition();
        Vec3 viewVector = user.getLookAngle();
        Vec3 end = eyePosition.add(viewVector.scale(range));
        // Only block colliders stop this ray and fluids are ignored; the ray limits how far away
        // an entity can be picked.
        HitResult blockHit = user.level().clip(new ClipContext(
                eyePosition,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                user
        ));
        // With range 20 and a wall hit 5 blocks ahead, the limit is 25 (5 squared), so entities
        // behind the wall are skipped; on a miss the full 400 applies.
        double maxDistanceSqr = blockHit.getType() == HitResult.Type.MISS
                ? range * range
                : blockHit.getLocation().distanceToSqr(eyePosition);

        // The box is swept along the look direction and inflated by 1 so entities brushing the ray
        // still count as candidates.
        AABB searchBox = user.getBoundingBox().expandTowards(viewVector.scale(range)).inflate(1.0D);
        List<LivingEntity> candidates = user.level().getEntitiesOfClass(LivingEntity.class, searchBox, target -> {
            if (target == user || !target.isAlive() || target.isSpectator()) {
                return false;
            }
            if (!includeAllies && target.isAlliedTo(user)) {
                return false;
            }
            // The hit test widens each box by the entity's pick radius.
            AABB targetBox = target.getBoundingBox().inflate(target.getPickRadius());
            return targetBox.clip(eyePosition, end).isPresent();
        });
        // Distance is measured on the bare bounding box; if the ray only crosses the pick-radius
        // margin, the entity's position stands in as its hit point. The closest hit wins.
        return candidates.stream()
                .map(target -> new EntityHitResult(
                        target,
                        target.getBoundingBox()
                                .clip(eyePosition, end)
                                .orElse(target.position())
                ))
                .filter(hit -> hit.getLocation().distanceToSqr(eyePosition) <= maxDistanceSqr)
                .min(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(eyePosition)))
                .map(EntityHitResult::getEntity)
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .orElse(null);
    }

    /**
     * Builds the effect and applies it with source recorded as its source.
     */
    public static void addEffect(LivingEntity target, LivingEntity source, Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        target.addEffect(new MobEffectInstance(effect, duration, amplifier, ambient, particles, icon), source);
    }

    /**
     * The last flag is discarded; the call behaves like the overload above.
     */
    public static void addEffect(LivingEntity target, LivingEntity source, Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean particles, boolean icon, boolean ignored) {
        addEffect(target, source, effect, duration, amplifier, ambient, particles, icon);
    }

    /**
     * Passes the skill and mode to TensuraMobEffect.addEffect and returns its answer.
     */
    public static boolean addSkillEffect(LivingEntity target, LivingEntity source, ManasSkillInstance instance, int mode, Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        MobEffectInstance effectInstance = new MobEffectInstance(effect, duration, amplifier, ambient, particles, icon);
        return TensuraMobEffect.addEffect(target, effectInstance, source, instance.getSkill(), mode);
    }
}
