/*
 * Implements an ultimate skill with six key-selected modes and a toggleable passive bundle, with
 * all effects applied on the server. Pressing the skill key dispatches on the current mode:
 * thought-communication behaviour, mind control of a looked-at target, black flame slashes, black
 * flame bursts, or switching a concealment state. Each tick, onTick applies or removes the passive
 * attribute modifiers depending on whether the instance is toggled, refreshes buffs on nearby
 * allies while it is, reapplies concealment effects while the haze flag is set, and counts active
 * ticks toward mastery. Shared state lives in the skill instance's tag: the haze flag, the
 * active-tick counter and the list of ally UUIDs last buffed, which lets stale buffs be removed
 * later. Modifier ids are fixed, so each add replaces the previous value and each removal finds
 * it.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.common.ThoughtCommunicationSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The class holds no per-user fields; all per-user state goes into the instance tag, and the
 * constants below are shared by every instance.
 */
public class AmaterasuSkill extends Skill {
    /**
     * Mode indices 0 to 5. onPressed, getModeId and getMagiculeCost all switch on these values, so
     * renumbering must stay consistent with the count of 6 in getModes.
     */
    private static final int MODE_THOUGHT_COMMUNICATION_MOVEMENT = 0;
    private static final int MODE_THOUGHT_COMMUNICATION_TARGETING = 1;
    private static final int MODE_THOUGHT_DOMINATION = 2;
    private static final int MODE_HAZE_BLACK_FLAME = 3;
    private static final int MODE_BLACK_FLAME_EXPLOSION = 4;
    private static final int MODE_HAZE = 5;
    /**
     * Fixed ids for the attribute modifiers this skill adds. Reusing the same id lets each tick
     * replace a modifier instead of stacking a new one, and lets removal find it by id.
     */
    private static final ResourceLocation THOUGHT_ACCELERATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "amaterasu_thought_acceleration");
    private static final ResourceLocation ULTRA_SPEED_ACTION = ResourceLocation.fromNamespaceAndPath("troverhaul", "amaterasu_ultra_speed_action");
    private static final ResourceLocation PREDICTIVE_CALCULATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "amaterasu_predictive_calculation");
    private static final ResourceLocation INSPIRE_FORCES = ResourceLocation.fromNamespaceAndPath("troverhaul", "amaterasu_inspire_forces");
    /**
     * Damage type key for every black flame hit, passed to createSource in createBlackFlameSource.
     */
    private static final ResourceKey<DamageType> BLACK_FLAME_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("troverhaul", "amaterasu_black_flame"));
    /**
     * Keys into the skill instance's tag. The first four are cleared by clearLegacyPassiveTags.
     * Haze holds the concealment toggle, ActiveTicks the mastery tick counter and Inspired the
     * UUID list of buffed allies.
     */
    private static final String TAG_THOUGHT_ACCELERATION = "Amaterasu.ThoughtAcceleration";
    private static final String TAG_ULTRA_SPEED_ACTION = "Amaterasu.UltraSpeedAction";
    private static final String TAG_INSPIRE_FORCES = "Amaterasu.InspireForces";
    private static final String TAG_PREDICTIVE_CALCULATION = "Amaterasu.PredictiveCalculation";
    private static final String TAG_HAZE = "Amaterasu.Haze";
    private static final String TAG_ACTIVE_TICKS = "Amaterasu.ActiveTicks";
    private static final String TAG_INSPIRED = "Amaterasu.Inspired";

    public AmaterasuSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/amaterasu.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Six modes, indices 0 to 5, matching the MODE_ constants.
        return 6;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 0 and any index outside 0 to 5 fall through to the movement id.
        return switch (mode) {
            case MODE_THOUGHT_COMMUNICATION_TARGETING -> "thought_communication.targeting";
            case MODE_THOUGHT_DOMINATION -> "thought_domination";
            case MODE_HAZE_BLACK_FLAME -> "haze_black_flame";
            case MODE_BLACK_FLAME_EXPLOSION -> "black_flame_explosion";
            case MODE_HAZE -> "haze";
            default -> "thought_communication.movement";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // The translation key is built from the mode id. For example, mode 3 gives
        // troverhaul.skill.amaterasu.mode.haze_black_flame.
        return Component.translatable("troverhaul.skill.amaterasu.mode." + this.getModeId(instance, curMode));
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.amaterasu");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.amaterasu.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000.0D;
    }

    public double getObtainingEpCost() {
        return 4_000_000.0D;
    }

    public int getMaxMastery() {
        return 6000;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Fails when the player has no skill storage; otherwise the evolution-progress check
        // decides, using the EP the player would have.
        Skills skills = SkillAPI.getSkillsFrom(entity);
        return skills != null && UltimateEvolutionProgress.hasAmaterasuRequirements(entity, skills, newEP);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only domination, slash and burst cost magicules; thought communication and haze are
        // free. Mastery cuts the cost to 75%, so the explosion drops from 5500 to 4125.
        return switch (mode) {
            case MODE_THOUGHT_DOMINATION -> masteredCost(instance, entity, 2_000.0D);
            case MODE_HAZE_BLACK_FLAME -> masteredCost(instance, entity, 4_000.0D);
            case MODE_BLACK_FLAME_EXPLOSION -> masteredCost(instance, entity, 5_500.0D);
            case MODE_HAZE -> 0.0D;
            default -> 0.0D;
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Any instance with non-negative mastery may toggle the passive bundle.
        return instance.getMastery() >= 0.0D;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All state changes happen on the server; on the client this tick does nothing.
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The passive bundle follows the toggle state directly. Calling the apply methods every
        // tick keeps the modifiers in place, since each add replaces the one with the same id.
        boolean passives = instance.isToggled();
        boolean haze = tag.getBoolean(TAG_HAZE);

        applyThoughtAcceleration(instance, entity, passives);
        applyUltraSpeed(instance, entity, passives);
        applyPredictiveCalculation(entity, passives);
        if (passives) {
            tickInspireForces(instance, entity);
        } else if (tag.contains(TAG_INSPIRED)) {
            clearInspiredAllies(instance, entity);
        }
        if (haze) {
            // The concealment effects last 120 ticks, so reapplying them every tick keeps them
            // from running out while haze is on.
            applyHaze(instance, entity, true);
        }
        // Mastery progress accrues while either the passives or haze is active; the counter resets
        // when both are off.
        tickPassiveMastery(instance, entity, passives || haze);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server-side players can trigger the pressed actions.
        if (!entity.level().isClientSide() && entity instanceof Player player) {
            switch (mode) {
                case MODE_THOUGHT_COMMUNICATION_MOVEMENT -> ThoughtCommunicationSkill.movementBehaviour(instance, player);
                case MODE_THOUGHT_COMMUNICATION_TARGETING -> ThoughtCommunicationSkill.targetingBehaviour(instance, player);
                case MODE_THOUGHT_DOMINATION -> thoughtDomination(instance, player, mode);
                case MODE_HAZE_BLACK_FLAME -> hazeBlackFlame(instance, player, mode);
                case MODE_BLACK_FLAME_EXPLOSION -> blackFlameExplosion(instance, player, mode);
                case MODE_HAZE -> toggleHaze(instance, player);
                // Reached only for a mode outside 0 to 5.
                default -> player.displayClientMessage(Component.translatable("troverhaul.skill.amaterasu.passive_toggle_hint")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // While toggled, every damage source whose attacking entity is this user gets the dodge,
        // resistance and barrier bypass from applyPredictionBypass.
        if (source.getEntity() == entity && instance.isToggled()) {
            applyPredictionBypass(source);
        }
        return true;
    }

    /**
     * Toggling on and off both go through setPassiveBundle, so the change takes effect at once
     * instead of waiting for the next tick.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        setPassiveBundle(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        setPassiveBundle(instance, entity, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Learning a permanent copy with non-negative mastery removes the Commander unique skill
        // from the same storage, if present. Temporary copies leave it in place.
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0.0D) {
            Skills storage = SkillAPI.getSkillsFrom(entity);
            if (storage != null) {
                storage.getSkill(UniqueSkills.COMMANDER.get()).ifPresent(storage::forgetSkill);
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Strips the passives, the ally buffs and the haze effects, then clears the haze flag so
        // onTick has nothing left to reapply.
        setPassiveBundle(instance, entity, false);
        applyHaze(instance, entity, false);
        instance.getOrCreateTag().remove(TAG_HAZE);
        instance.markDirty();
    }

    private void thoughtDomination(ManasSkillInstance instance, Player player, int mode) {
        // Picks the looked-at living entity within 36 blocks.
        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 36.0D, false);
        // Missing targets, targets reporting infinite materials and protected trial entities are
        // rejected with the no-target message.
        if (target == null || target.hasInfiniteMaterials() || MirrorConvergenceProgress.isProtectedTrialEntity(target)) {
            player.displayClientMessage(Component.translatable("troverhaul.skill.amaterasu.no_target")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Protected parallel existences, and targets the charm check refuses to mind control, fail
        // with the generic activation message instead.
        if (TsukuyomiSkill.isProtectedParallelExistence(target, player)
                || !CharmSkill.canMindControl(target, player.level(), false, false)) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The user's EP is floored at 1 so the ratio test still works at zero EP. Example: a user
        // with 100,000 max EP can dominate targets up to 175,000 EP unmastered, or 250,000
        // mastered.
        double targetEp = Math.max(0.0D, EnergyHelper.getMaxEP(target));
        double userEp = Math.max(1.0D, EnergyHelper.getMaxEP(player));
        if (targetEp > userEp * (instance.isMastered(player) ? 2.5D : 1.75D)) {
            player.displayClientMessage(Component.translatable("tensura.targeting.ep_not_meet")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A listener on the force-tame event can veto the domination, which ends the attempt
        // silently.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, player, false).isFalse()) {
            return;
        }
        // The magicule check runs after every rejection test, so any earlier rejection returns
        // before it is reached.
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Players and bosses are only controlled temporarily
        boolean permanent = !(target instanceof Player) && !isBoss(target);
        // Permanent control sets a permanent owner and clears any temporary one. Players and
        // bosses instead get only a temporary owner plus a mind control effect.
        if (permanent) {
            existence.setPermanentOwner(player.getUUID());
            existence.setTemporaryOwner(null);
        } else {
            // At 20 ticks per second, 90 seconds gives 1800 ticks unmastered and 180 seconds gives
            // 3600 ticks mastered.
            int duration = 20 * (instance.isMastered(player) ? 180 : 90);
            existence.setTemporaryOwner(player.getUUID());
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                    duration, 0, false, false, false), player);
        }
        existence.markDirty();
        // Mobs drop their current attack target.
        if (target instanceof Mob mob) {
            SubordinateHelper.removeTarget(mob);
            mob.setTarget(null);
        }
        // Entities that implement the subordinate interface are also tamed to the player.
        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(player);
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 2.0D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(),
                TensuraSkill.ABILITY_SOUND, 0.75F, 1.2F);
        player.swing(InteractionHand.MAIN_HAND, true);
        // Permanent control grants 16 mastery and temporary control 10. Mastery cuts the cooldown
        // from 25 to 12.
        TroverhaulSkillMath.addMastery(instance, player, permanent ? 16 : 10);
        instance.setCoolDown(instance.isMastered(player) ? 12 : 25, mode);
    }

    private void toggleHaze(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as false, so the first press turns haze on. Turning it off removes
        // the key rather than storing false.
        boolean active = !tag.getBoolean(TAG_HAZE);
        if (active) {
            tag.putBoolean(TAG_HAZE, true);
        } else {
            tag.remove(TAG_HAZE);
        }
        // The effects are applied or removed immediately; onTick keeps them refreshed while the
        // key stays set.
        applyHaze(instance, player, active);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("troverhaul.skill.amaterasu.haze_toggle",
                        Component.translatable(active ? "troverhaul.common.on" : "troverhaul.common.off"))
                .withStyle(active ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                active ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.GENERIC_UNCAST.get(),
                TensuraSkill.ABILITY_SOUND, 0.8F, active ? 0.75F : 1.0F);
    }

    private void hazeBlackFlame(ManasSkillInstance instance, Player player, int mode) {
        // A server level is needed to send particles and query entities.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }

        // One hit set covers the whole cast, so an entity crossed by several slashes is damaged
        // only once.
        Set<UUID> hit = new HashSet<>();
        Vec3 start = player.getEyePosition();
        if (player.isShiftKeyDown()) {
            // Sneaking fires slashes in a full circle around the player
            int slashes = 16;
            for (int i = 0; i < slashes; i++) {
                double angle = Math.PI * 2.0D * i / slashes;
                Vec3 direction = new Vec3(Math.cos(angle), 0.03D, Math.sin(angle)).normalize();
                damageBlackFlameLine(instance, player, level, start, direction, mode, hit);
            }
        } else {
            damageBlackFlameLine(instance, player, level, start, player.getLookAngle().normalize(), mode, hit);
        }

        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.CAST_FIRE.get(),
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.15F);
        // A sneaking circle grants 16 mastery and a single slash 8. Mastery halves the cooldown
        // from 10 to 5.
        TroverhaulSkillMath.addMastery(instance, player, player.isShiftKeyDown() ? 16 : 8);
        instance.setCoolDown(instance.isMastered(player) ? 5 : 10, mode);
    }

    private void blackFlameExplosion(ManasSkillInstance instance, Player player, int mode) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }

        Vec3 center = findBlackFlameExplosionCenter(player, level);
        Set<UUID> hit = new HashSet<>();
        if (player.isShiftKeyDown()) {
            // One burst at the center plus a ring of bursts around it
            int count = 9;
            double spread = 7.0D;
            for (int i = 0; i < count; i++) {
                // Index 0 is the central burst. Indices 1 to 8 sit 7 blocks out at 45-degree
                // steps; for example, i = 3 gives an angle of 90 degrees and an offset of (0, 0,
                // 7). The shared hit set stops the overlapping 8-block bursts from damaging one
                // entity twice.
                Vec3 offset = i == 0 ? Vec3.ZERO : new Vec3(Math.cos(Math.PI * 2.0D * (i - 1) / Math.max(1, count - 1)) * spread, 0.0D,
                        Math.sin(Math.PI * 2.0D * (i - 1) / Math.max(1, count - 1)) * spread);
                damageBlackFlameBurst(instance, player, level, center.add(offset), mode, hit);
            }
        } else {
            damageBlackFlameBurst(instance, player, level, center, mode, hit);
        }

        player.swing(InteractionHand.MAIN_HAND, true);
        // A ring cast grants 18 mastery and a single burst 10. Mastery halves the cooldown from 20
        // to 10.
        TroverhaulSkillMath.addMastery(instance, player, player.isShiftKeyDown() ? 18 : 10);
        instance.setCoolDown(instance.isMastered(player) ? 10 : 20, mode);
    }

    private void damageBlackFlameLine(ManasSkillInstance instance, Player player, ServerLevel level, Vec3 start, Vec3 direction, int mode, Set<UUID> hit) {
        // The line reaches up to 80 blocks or stops at the first solid block collider; fluids are
        // ignored.
        double range = 80.0D;
        BlockHitResult blockHit = level.clip(new ClipContext(start, start.add(direction.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // A blocked line is kept at least 1 block long, so the first sample still runs when a wall
        // is right in front.
        double maxDistance = blockHit.getType() == HitResult.Type.MISS ? range : Math.max(1.0D, blockHit.getLocation().distanceTo(start));
        DamageSource source = createBlackFlameSource(instance, player, mode);
        // Every target on the line takes 180 damage, or 300 once mastered, through the spiritual
        // hurt call.
        float damage = (float) (instance.isMastered(player) ? 300.0D : 180.0D);
        ParticleOptions blackFire = TensuraParticleTypes.BLACK_FIRE.get();

        // Samples the line every 1.25 blocks, starting 1 block out; a full 80-block line gives 64
        // samples. Each sample checks a 4-block cube around its point and excludes the caster,
        // dead entities and allies.
        for (double distance = 1.0D; distance <= maxDistance; distance += 1.25D) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(blackFire, point.x(), point.y(), point.z(), 2, 0.12D, 0.12D, 0.12D, 0.015D);
            level.sendParticles(ParticleTypes.SMOKE, point.x(), point.y(), point.z(), 1, 0.08D, 0.08D, 0.08D, 0.01D);
            double radius = 2.0D;
            AABB box = new AABB(point.x() - radius, point.y() - radius, point.z() - radius, point.x() + radius,
                    point.y() + radius, point.z() + radius);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, other -> other != player
                    && other.isAlive() && !other.isAlliedTo(player))) {
                // Entities already hit by this slash or another slash in the same cast are
                // skipped.
                if (!hit.add(target.getUUID())) {
                    continue;
                }
                // The burn follows only when the hurt call reports success. Fire time is raised to
                // at least 120 ticks without shortening a longer fire. Black burn lasts 120 ticks,
                // at amplifier 1 when mastered.
                if (TensuraDamageHelper.directSpiritualHurt(target, player, source, damage, 0.0F)) {
                    target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 120));
                    TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                            120, instance.isMastered(player) ? 1 : 0, false, false, true), player, this, mode);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, blackFire, 1.0D);
                }
            }
        }
    }

    private void damageBlackFlameBurst(ManasSkillInstance instance, Player player, ServerLevel level, Vec3 center, int mode, Set<UUID> hit) {
        // Each burst damages living entities within 8 blocks of the center, dealing 260 damage, or
        // 425 mastered.
        double radius = 8.0D;
        DamageSource source = createBlackFlameSource(instance, player, mode);
        float damage = (float) (instance.isMastered(player) ? 425.0D : 260.0D);
        ParticleOptions blackFire = TensuraParticleTypes.BLACK_FIRE.get();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x(), center.y(), center.z(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(blackFire, center.x(), center.y(), center.z(), 72, radius * 0.45D, radius * 0.35D,
                radius * 0.45D, 0.06D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x(), center.y(), center.z(), 28, radius * 0.35D,
                radius * 0.25D, radius * 0.35D, 0.03D);
        level.playSound(null, center.x(), center.y(), center.z(), SoundEvents.GENERIC_EXPLODE, TensuraSkill.ABILITY_SOUND,
                1.25F, 0.85F);

        double radiusSqr = radius * radius;
        AABB box = new AABB(center.x() - radius, center.y() - radius, center.z() - radius, center.x() + radius,
                center.y() + radius, center.z() + radius);
        // The box query is a coarse filter. The sphere test below uses each target's mid-height
        // point, so an entity in a box corner more than 8 blocks away is skipped.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, other -> other != player
                && other.isAlive() && !other.isAlliedTo(player))) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            // Distance is checked before the entity is added to the hit set, so an entity just
            // outside this burst can still be hit by another burst of the ring.
            if (targetCenter.distanceToSqr(center) > radiusSqr || !hit.add(target.getUUID())) {
                continue;
            }
            if (TensuraDamageHelper.directSpiritualHurt(target, player, source, damage, 0.0F)) {
                // Fire and black burn last 160 ticks here, longer than the slash's 120.
                target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 160));
                TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                        160, instance.isMastered(player) ? 1 : 0, false, false, true), player, this, mode);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, blackFire, 1.35D);
            }
        }
    }

    // Centers on the nearest living target along the look ray, otherwise on the block hit or the ray's end
    private static Vec3 findBlackFlameExplosionCenter(Player player, ServerLevel level) {
        // A block hit limits the search: targets beyond the wall are ignored, with 4 squared
        // blocks of slack. Example: a wall at 10 blocks gives a limit of 104, about 10.2 blocks.
        Vec3 start = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        double range = 96.0D;
        Vec3 end = start.add(direction.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        double maxDistanceSqr = hit.getType() == HitResult.Type.MISS ? range * range : hit.getLocation().distanceToSqr(start);

        LivingEntity nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        // The search box sweeps the player's bounds along the full 96-block ray and is padded by
        // 2.5 blocks.
        AABB bounds = player.getBoundingBox().expandTowards(direction.scale(range)).inflate(2.5D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds, other -> other != player
                && other.isAlive() && !other.isAlliedTo(player))) {
            // A target counts only if the ray passes through its bounding box, widened by its pick
            // radius plus 1.25.
            if (target.getBoundingBox().inflate(target.getPickRadius() + 1.25D).clip(start, end).isEmpty()) {
                continue;
            }
            double distanceSqr = target.getEyePosition().distanceToSqr(start);
            // Distance is measured to the target's eyes. Because an equal distance is also
            // skipped, the first of several equally near targets wins.
            if (distanceSqr > maxDistanceSqr + 4.0D || distanceSqr >= nearestDistanceSqr) {
                continue;
            }
            nearest = target;
            nearestDistanceSqr = distanceSqr;
        }
        if (nearest != null) {
            // A target is centered at its mid-height.
            return nearest.position().add(0.0D, nearest.getBbHeight() * 0.5D, 0.0D);
        }
        // Stepping 0.35 back along the ray from the block hit keeps the burst center out of the
        // block face.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation().subtract(direction.scale(0.35D));
    }

    private DamageSource createBlackFlameSource(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only a Tensura damage source gets the flame element, the spiritual magic type and the
        // bypass settings. Any other source type is returned as created.
        DamageSource source = this.createSource(instance, entity, BLACK_FLAME_DAMAGE, mode);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setElement(Element.FLAME);
            tensuraSource.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
            applyPredictionBypass(source);
        }
        return source;
    }

    private void setPassiveBundle(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        // Removes the four per-passive tag keys, so the passive state follows the toggle alone.
        clearLegacyPassiveTags(instance);
        applyThoughtAcceleration(instance, entity, enabled);
        applyUltraSpeed(instance, entity, enabled);
        applyPredictiveCalculation(entity, enabled);
        instance.markDirty();
        // Ally buffs are stripped only when disabling; when enabling, they are left to the next
        // tickInspireForces call.
        if (!enabled) {
            clearInspiredAllies(instance, entity);
        }
    }

    private static void clearLegacyPassiveTags(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_THOUGHT_ACCELERATION);
        tag.remove(TAG_ULTRA_SPEED_ACTION);
        tag.remove(TAG_INSPIRE_FORCES);
        tag.remove(TAG_PREDICTIVE_CALCULATION);
    }

    private static void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        // Delegates to the thought acceleration skill's toggle, passing this skill's own modifier
        // id.
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, active);
    }

    private static void applyUltraSpeed(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        // Entities without an attack speed attribute get nothing.
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) {
            return;
        }
        if (!active) {
            attackSpeed.removeModifier(ULTRA_SPEED_ACTION);
            return;
        }

        // Adds 3 attack speed, or 5 mastered, as a permanent modifier. Replacing by id means the
        // per-tick call never stacks, and reaching mastery switches the value on the next tick.
        double amount = instance.isMastered(entity) ? 5.0D : 3.0D;
        attackSpeed.addOrReplacePermanentModifier(new AttributeModifier(ULTRA_SPEED_ACTION, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    private static void applyPredictiveCalculation(LivingEntity entity, boolean active) {
        // Disabling removes all four modifiers by the shared id. Each sits on a different
        // attribute, so one id serves all of them.
        if (!active) {
            removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PREDICTIVE_CALCULATION);
            removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PREDICTIVE_CALCULATION);
            removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, PREDICTIVE_CALCULATION);
            removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, PREDICTIVE_CALCULATION);
            return;
        }
        // Adds transient flat modifiers: 40 melee and 40 projectile auto-dodge chance, 100 dodge
        // negate chance and 1 resistance degradation.
        addTransientAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PREDICTIVE_CALCULATION, 40.0D,
                AttributeModifier.Operation.ADD_VALUE);
        addTransientAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PREDICTIVE_CALCULATION, 40.0D,
                AttributeModifier.Operation.ADD_VALUE);
        addTransientAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, PREDICTIVE_CALCULATION, 100.0D,
                AttributeModifier.Operation.ADD_VALUE);
        addTransientAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, PREDICTIVE_CALCULATION, 1.0D,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private void tickInspireForces(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }

        // Mastery raises the buff from +60% to +100% of base value, and the crit chance from 60 to
        // 100.
        double amount = instance.isMastered(owner) ? 1.0D : 0.6D;
        double crit = instance.isMastered(owner) ? 100.0D : 60.0D;
        Set<UUID> current = new HashSet<>();
        // Finds allies within 300 blocks in each direction of the owner's box, excluding the owner
        // and dead entities.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(300.0D),
                target -> target != owner && target.isAlive() && isAlly(owner, target))) {
            current.add(ally.getUUID());
            applyInspire(ally, amount, crit);
            // The inspiration effect lasts 140 ticks, at amplifier 1 when mastered, and is
            // refreshed every tick.
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    140, instance.isMastered(owner) ? 1 : 0, false, false, true), owner);
        }

        // Strips the buffs from allies stored last tick that are missing now, then replaces the
        // stored list with the current set. The list therefore names exactly who received the buff
        // this tick.
        clearStaleInspiredAllies(instance, level, current);
        ListTag list = new ListTag();
        current.stream().map(UUID::toString).map(StringTag::valueOf).forEach(list::add);
        instance.getOrCreateTag().put(TAG_INSPIRED, list);
        instance.markDirty();
    }

    private static void applyInspire(LivingEntity target, double amount, double critChance) {
        // ADD_MULTIPLIED_BASE adds the amount times the base value. With 0.6, a base attack damage
        // of 5 gains 3.
        addTransientAttribute(target, Attributes.ATTACK_DAMAGE, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, Attributes.ATTACK_SPEED, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, Attributes.MOVEMENT_SPEED, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, Attributes.JUMP_STRENGTH, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, Attributes.KNOCKBACK_RESISTANCE, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, Attributes.MAX_HEALTH, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, TensuraAttributes.MAX_AURA, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, TensuraAttributes.MAX_MAGICULE, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransientAttribute(target, TensuraAttributes.MAX_SPIRITUAL_HEALTH, INSPIRE_FORCES, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Crit chance is a flat addition rather than a multiple of the base.
        addTransientAttribute(target, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, INSPIRE_FORCES,
                critChance, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void removeInspire(LivingEntity target) {
        // Mirrors applyInspire attribute for attribute. An attribute added there must also be
        // removed here, or it would stay on former allies.
        removeAttribute(target, Attributes.ATTACK_DAMAGE, INSPIRE_FORCES);
        removeAttribute(target, Attributes.ATTACK_SPEED, INSPIRE_FORCES);
        removeAttribute(target, Attributes.MOVEMENT_SPEED, INSPIRE_FORCES);
        removeAttribute(target, Attributes.JUMP_STRENGTH, INSPIRE_FORCES);
        removeAttribute(target, Attributes.KNOCKBACK_RESISTANCE, INSPIRE_FORCES);
        removeAttribute(target, Attributes.MAX_HEALTH, INSPIRE_FORCES);
        removeAttribute(target, TensuraAttributes.MAX_AURA, INSPIRE_FORCES);
        removeAttribute(target, TensuraAttributes.MAX_MAGICULE, INSPIRE_FORCES);
        removeAttribute(target, TensuraAttributes.MAX_SPIRITUAL_HEALTH, INSPIRE_FORCES);
        removeAttribute(target, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, INSPIRE_FORCES);
    }

    private void clearInspiredAllies(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) {
            // An empty current set makes every stored ally stale, so all of them lose the buff
            // before the list is dropped.
            clearStaleInspiredAllies(instance, level, Set.of());
        }
        instance.getOrCreateTag().remove(TAG_INSPIRED);
        instance.markDirty();
    }

    // Removes the inspire modifiers from stored allies that are not in the current set, searching all levels
    private static void clearStaleInspiredAllies(ManasSkillInstance instance, ServerLevel level, Set<UUID> current) {
        CompoundTag tag = instance.getOrCreateTag();
        // Reads the list as string entries, the form tickInspireForces writes.
        // Entries that are not valid UUIDs come back null from parseUuid and are skipped.
        ListTag stored = tag.getList(TAG_INSPIRED, Tag.TAG_STRING);
        for (int i = 0; i < stored.size(); i++) {
            UUID uuid = parseUuid(stored.getString(i));
            // Allies still in range keep their buff.
            if (uuid == null || current.contains(uuid)) {
                continue;
            }
            Entity entity = null;
            // Looks the UUID up in every server level, so an ally that changed dimension is still
            // found. An ally not found in any level is skipped.
            for (ServerLevel candidate : level.getServer().getAllLevels()) {
                entity = candidate.getEntity(uuid);
                if (entity != null) {
                    break;
                }
            }
            if (entity instanceof LivingEntity living) {
                removeInspire(living);
            }
        }
    }

    private static void applyHaze(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        // Removal touches only effects applied by this skill's haze mode, so invisibility or
        // concealment from other sources stays.
        if (!active) {
            removeOwnedHazeEffect(instance, entity, MobEffects.INVISIBILITY);
            removeOwnedHazeEffect(instance, entity, TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
            return;
        }

        // A concealment level of 12, or 20 mastered, is stored as the amplifier level minus 1,
        // giving 11 or 19.
        int concealment = instance.isMastered(entity) ? 20 : 12;
        MobEffectInstance concealmentEffect = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                120,
                Math.max(0, concealment - 1),
                false,
                false,
                false);
        ((TensuraMobEffectInstance) concealmentEffect).tensura$setSource(entity.getUUID());
        ((TensuraMobEffectInstance) concealmentEffect).tensura$setSourceAbility(instance.getSkill(), MODE_HAZE);
        // Both effects carry the user as source and this skill at MODE_HAZE as source ability;
        // removeOwnedHazeEffect relies on that marking to recognise them.
        MobEffectInstance invisibility = new MobEffectInstance(MobEffects.INVISIBILITY, 120, 0, false, false, false);
        ((TensuraMobEffectInstance) invisibility).tensura$setSource(entity.getUUID());
        ((TensuraMobEffectInstance) invisibility).tensura$setSourceAbility(instance.getSkill(), MODE_HAZE);
        // Both effects last 120 ticks with particles and icon hidden; onTick reapplies them every
        // tick while haze stays on.
        entity.addEffect(concealmentEffect, entity);
        entity.addEffect(invisibility, entity);
    }

    // Only removes the effect if it was applied by this skill's haze mode
    private static void removeOwnedHazeEffect(ManasSkillInstance instance, LivingEntity entity, Holder<MobEffect> effect) {
        MobEffectInstance current = entity.getEffect(effect);
        // A missing effect short-circuits the condition below before the source ability is read.
        TensuraMobEffectInstance source = current == null ? null : (TensuraMobEffectInstance) current;
        if (current != null && source.tensura$getSourceAbility() != null
                && source.tensura$getSourceAbility().getSkill() == instance.getSkill()
                && source.tensura$getSourceAbility().getMode() == MODE_HAZE) {
            entity.removeEffect(effect);
        }
    }

    private void tickPassiveMastery(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!active) {
            // Turning off resets the count, so a partial run toward the next point is lost.
            tag.remove(TAG_ACTIVE_TICKS);
            return;
        }
        // Counts consecutive active ticks and awards one mastery point every 100; the 100th, 200th
        // and 300th ticks each add one.
        int ticks = tag.getInt(TAG_ACTIVE_TICKS) + 1;
        tag.putInt(TAG_ACTIVE_TICKS, ticks);
        if (ticks % 100 == 0) {
            instance.addMasteryPoint(entity);
        }
        instance.markDirty();
    }

    private static void applyPredictionBypass(DamageSource source) {
        if (source instanceof TensuraDamageSource tensuraSource) {
            // Math.max keeps any higher bypass level the source already had; lower values are
            // raised to 3.
            tensuraSource.tensura$setDodgeBypass();
            tensuraSource.tensura$setResistanceBypassLevel(Math.max(tensuraSource.tensura$getResistanceBypassLevel(), 3.0F));
            tensuraSource.tensura$setBarrierBypassLevel(Math.max(tensuraSource.tensura$getBarrierBypassLevel(), 3.0F));
            tensuraSource.tensura$setSpiritual();
        }
    }

    private static void addTransientAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                              double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            // Replacing by id keeps repeated calls from stacking; entities lacking the attribute
            // are skipped.
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static void removeAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private static boolean isAlly(LivingEntity owner, LivingEntity target) {
        // Any one of four links counts: team alliance, subordination, or a permanent or temporary
        // owner equal to the owner's UUID. Objects.equals tolerates a null owner.
        return target.isAlliedTo(owner)
                || SubordinateHelper.isSubordinate(owner, target)
                || Objects.equals(TensuraStorages.getExistenceFrom(target).getPermanentOwner(), owner.getUUID())
                || Objects.equals(TensuraStorages.getExistenceFrom(target).getTemporaryOwner(), owner.getUUID());
    }

    private static boolean isBoss(LivingEntity entity) {
        // An entity is a boss if it has an IsBoss persistent-data boolean or a boss tag, or is the
        // Wither or the Ender Dragon. Thought domination gives bosses only temporary control.
        return entity.getPersistentData().getBoolean("IsBoss")
                || entity.getTags().contains("boss")
                || entity instanceof WitherBoss
                || entity instanceof EnderDragon;
    }

    private static double masteredCost(ManasSkillInstance instance, LivingEntity entity, double cost) {
        // Mastery cuts the cost by a quarter, so 2000 becomes 1500.
        return instance.isMastered(entity) ? cost * 0.75D : cost;
    }

    private static UUID parseUuid(String value) {
        // Malformed strings return null instead of throwing, so one bad list entry cannot abort
        // the cleanup loop.
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
