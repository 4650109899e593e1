/*
 * Implements an ultimate skill whose effects run on the server and are rebuilt every tick from two
 * inputs: whether the skill is toggled and whether it sits in an equipped slot. While toggled, it
 * adds fixed critical-chance, dodge-negation and resistance-degradation modifiers and makes the
 * owner's own hits bypass defences. While slotted, it boosts space, clears imprisonment and can
 * reflect incoming damage on a game-time cooldown. A key press arms a flag under which touching a
 * target stacks a permanent negative max-health modifier keyed by the owner's UUID. Each such
 * reduction is recorded twice, as target UUIDs in the skill tag and owner UUIDs in the target's
 * persistent data, so it can be undone from either side: by a sneak press, by forgetting the
 * skill, or by validateChaoticFateTarget.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * An ultimate skill with a single mode. All effects are attribute modifiers with fixed ids,
 * damage-source bypass flags or NBT entries, so every tick can reapply them idempotently and
 * teardown can find them by id.
 */
public class SusanooSkill extends Skill {
    /**
     * The only mode index. It also serves as the cooldown slot passed to setCoolDown and
     * onCoolDown, so the hit cooldown and the restore cooldown share one timer.
     */
    private static final int MODE_CHAOTIC_FATE = 0;
    /**
     * Passed as the mode to createSource for reflected damage, so the reflection source carries a
     * mode value distinct from the real mode 0.
     */
    private static final int REFLECTION_INTERNAL_MODE = 99;

    /**
     * Fixed modifier ids. Reusing the same id means addOrUpdateTransientModifier replaces the
     * previous value instead of stacking a new modifier each tick.
     */
    private static final ResourceLocation CERTAIN_OUTCOME = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_certain_outcome");
    private static final ResourceLocation OPTIMAL_ACTION = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_optimal_action");
    private static final ResourceLocation NULL_BREAKER = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_null_breaker");
    private static final ResourceLocation LEARNING_BONUS = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_learning_bonus");
    private static final ResourceLocation MASTERY_BONUS = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_mastery_bonus");
    private static final ResourceLocation SPACE_BOOST = ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_space_boost");
    /**
     * Id of a space-boost modifier in another namespace. applyAbsolutePassage withholds its own
     * boost while a modifier with this id is present.
     */
    private static final ResourceLocation SPATIAL_DOMINATION = ResourceLocation.fromNamespaceAndPath("tensura", "spatial_domination");
    /**
     * Keys inside the skill instance's own tag. Only the chaotic-fate flag, target list,
     * active-tick counter and reflection time are ever written; the first three keys are only
     * removed.
     */
    private static final String TAG_CERTAIN_OUTCOME = "Susanoo.CertainOutcome";
    private static final String TAG_OPTIMAL_ACTION = "Susanoo.OptimalAction";
    private static final String TAG_NULL_BREAKER = "Susanoo.NullBreaker";
    private static final String TAG_CHAOTIC_FATE = "Susanoo.ChaoticFate";
    private static final String TAG_CHAOTIC_TARGETS = "Susanoo.ChaoticTargets";
    private static final String TAG_ACTIVE_TICKS = "Susanoo.ActiveTicks";
    private static final String TAG_REFLECTION_READY_AT = "Susanoo.ReflectionReadyAt";
    /**
     * Stored in the target entity's persistent data, not in the skill tag. It lists the UUIDs of
     * every owner whose reduction the entity currently carries.
     */
    private static final String TAG_TARGET_CHAOTIC_OWNERS = "Troverhaul.Susanoo.ChaoticOwners";

    public SusanooSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/susanoo.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, this.getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Every mode index maps to the same id, so getModeName always resolves the chaotic_fate
        // translation key.
        return "chaotic_fate";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.susanoo.mode." + this.getModeId(instance, curMode));
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.susanoo");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.susanoo.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2E06;
    }

    @Override
    public double getObtainingEpCost() {
        return 5E06;
    }

    @Override
    public int getMaxMastery() {
        return 6000;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        return skills != null && UltimateEvolutionProgress.hasSusanooRequirements(entity, skills, newEP);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Negative mastery blocks toggling; onLearnSkill also treats negative mastery as a case to
        // skip.
        return instance.getMastery() >= 0.0;
    }

    /**
     * Runs every tick on the server only. Modifiers are re-applied rather than cached, so a change
     * in toggle or slot state takes effect on the next tick without extra bookkeeping.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean passive = instance.isToggled();
        boolean inSlot = isInSlot(entity, instance);
        // The armed flag only counts while the skill is slotted. An armed but unslotted skill
        // neither deals chaotic hits nor advances mastery through this flag.
        boolean chaotic = tag.getBoolean(TAG_CHAOTIC_FATE) && inSlot;

        // The three toggle effects always follow the toggle state together. Passing false removes
        // each modifier, because a zero amount means removal in applyAttribute.
        applyToggleAttributes(entity, passive, passive, passive);
        // Recounted every tick. For example, 3 mastered other skills give +24 to both learning
        // gain and mastery gain, and dropping to 0 removes both modifiers.
        applyMasteredSkillBonus(entity, countMasteredSkills(entity));
        applyAbsolutePassage(entity, inSlot);
        tickPassiveMastery(instance, entity, passive || inSlot || chaotic);
    }

    /**
     * Ignores the client and non-player users. The only mode arms, disarms or restores chaotic
     * fate, depending on whether the player is sneaking.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        if (mode == MODE_CHAOTIC_FATE) {
            toggleChaoticFate(instance, player);
        }
    }

    /**
     * Applies only when the owner is the source's attacking entity, so hits from other sources are
     * left untouched. Every path returns true.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != entity) {
            return true;
        }
        boolean passive = instance.isToggled();
        boolean absolutePassage = isInSlot(entity, instance);
        if (passive || absolutePassage) {
            // Toggled: dodge, resistance and barrier bypass are all set. Slotted only: barrier
            // bypass alone is set.
            applySourceBypass(source, passive, passive, passive || absolutePassage);
        }
        if (passive) {
            // Only the toggled state strips the target's barrier modifiers.
            shatterBarrier(target);
        }
        return true;
    }

    /**
     * Stacks a max-health reduction on contact only when all gates pass: the owner is the
     * attacker, the skill is slotted, the flag is armed, the shared cooldown has expired, the
     * target is not an invulnerable player, and the damage is positive. Every path returns true.
     */
    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != entity || !isInSlot(entity, instance)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_CHAOTIC_FATE)) {
            return true;
        }
        if (instance.onCoolDown(MODE_CHAOTIC_FATE)) {
            return true;
        }
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return true;
        }
        // Negative amounts are clamped to 0, so they fall through to the early return below.
        float dealt = Math.max(0.0F, amount.get());
        if (dealt <= 0.0F) {
            return true;
        }
        // reduceMaxHealth returns false only when the target has no max-health attribute. In that
        // case the flag stays armed and no cooldown is set.
        if (reduceMaxHealth(instance, entity, target, dealt)) {
            if (!instance.isMastered(entity)) {
                // Unmastered owners get one reduction per arming; mastered owners stay armed and
                // are limited only by the cooldown set next.
                tag.putBoolean(TAG_CHAOTIC_FATE, false);
            }
            instance.setCoolDown(1, MODE_CHAOTIC_FATE);
            instance.markDirty();
        }
        return true;
    }

    /**
     * Reflects an incoming hit back at a living attacker. It needs the skill to be slotted, the
     * stored ready time to have passed, the attacker to be alive and not the owner, and canReflect
     * to accept the source.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!isInSlot(owner, instance) || instance.getOrCreateTag().getLong(TAG_REFLECTION_READY_AT) > owner.level().getGameTime()) {
            return true;
        }
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == owner || !attacker.isAlive()) {
            return true;
        }
        if (!canReflect(source)) {
            return true;
        }

        // The reflected source is marked spiritual and given dodge bypass plus level-3 barrier and
        // resistance bypass before it is used.
        DamageSource reflected = this.createSource(instance, owner, TensuraDamageTypes.REFLECTED, REFLECTION_INTERNAL_MODE);
        if (reflected instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
            tensuraSource.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
            tensuraSource.tensura$setDodgeBypass();
            tensuraSource.tensura$setBarrierBypassLevel(3.0F);
            tensuraSource.tensura$setResistanceBypassLevel(3.0F);
        }

        // Clears the attacker's invulnerability frames so that hurt is not ignored right after the
        // attacker's own hit.
        attacker.invulnerableTime = 0;
        // Deals double the incoming damage with a floor of 1. For example, 0.3 incoming becomes
        // max(1, 0.6) = 1, and 10 becomes 20.
        boolean hit = attacker.hurt(reflected, Math.max(1.0F, amount.get() * 2.0F));
        if (!hit) {
            // If the attacker did not take the hit, nothing is spent: no mastery, no cooldown, and
            // true is returned as on the other non-reflecting paths.
            return true;
        }

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.REFLECTION.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(owner, ParticleTypes.ENCHANT, 1.0);
        TroverhaulSkillMath.addMastery(instance, owner, 8);
        // The cooldown is stored as an absolute game time. Seconds times 20 ticks gives 100 ticks
        // when mastered and 400 otherwise.
        int cooldownSeconds = instance.isMastered(owner) ? 5 : 20;
        instance.getOrCreateTag().putLong(TAG_REFLECTION_READY_AT, owner.level().getGameTime() + cooldownSeconds * 20L);
        instance.markDirty();
        // The only path in this method that returns false, reached after a successful reflection.
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and entries with negative mastery skip the removal below.
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0) {
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) {
            // Learning this skill for real drops the Cook unique skill if the entity has it.
            storage.getSkill(UniqueSkills.COOK.get()).ifPresent(storage::forgetSkill);
        }
    }

    /**
     * Tears down everything this skill added. The toggle modifiers go, the mastered-skill bonus
     * becomes 0 (which removes it), and the space boost is removed.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        setPassiveBundle(instance, entity, false);
        applyMasteredSkillBonus(entity, 0);
        applyAbsolutePassage(entity, false);
        // forceClear drops the whole target list, even for entities that are not loaded. Their
        // reductions are left to validateChaoticFateTarget, which finds that this owner no longer
        // lists them.
        restoreLoadedChaoticTargets(instance, entity, true);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_CERTAIN_OUTCOME);
        tag.remove(TAG_OPTIMAL_ACTION);
        tag.remove(TAG_NULL_BREAKER);
        tag.remove(TAG_CHAOTIC_FATE);
        tag.remove(TAG_ACTIVE_TICKS);
        tag.remove(TAG_REFLECTION_READY_AT);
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
     * Shared by toggle on, toggle off and forget. It applies or removes the three toggle modifiers
     * at once.
     */
    private void setPassiveBundle(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        clearLegacyPassiveTags(instance);
        applyToggleAttributes(entity, enabled, enabled, enabled);
        if (!enabled) {
            // Turning the toggle off resets the active-tick counter, so partial progress toward
            // the next 100-tick mastery point is lost.
            instance.getOrCreateTag().remove(TAG_ACTIVE_TICKS);
        }
        instance.markDirty();
    }

    private static void clearLegacyPassiveTags(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_CERTAIN_OUTCOME);
        tag.remove(TAG_OPTIMAL_ACTION);
        tag.remove(TAG_NULL_BREAKER);
    }

    /**
     * Sneaking restores a target and leaves the armed flag unchanged. Not sneaking flips the flag.
     * Both paths mark the instance dirty and swing the main hand.
     */
    private void toggleChaoticFate(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean active = tag.getBoolean(TAG_CHAOTIC_FATE);
        if (player.isShiftKeyDown()) {
            // Uses the entity the player is looking at within 6 blocks. If there is none, or it is
            // dead, the player is used instead, so the owner can clear a reduction on themselves.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 6.0, false);
            if (target == null || !target.isAlive()) {
                target = player;
            }
            // Cooldown, message, sound and particles happen only when this owner's modifier was
            // actually found and removed.
            if (restoreChaoticTarget(instance, player, target)) {
                instance.setCoolDown(1, MODE_CHAOTIC_FATE);
                player.sendSystemMessage(Component.translatable("troverhaul.skill.susanoo.chaotic_fate_restored", target.getDisplayName()).withStyle(ChatFormatting.GRAY));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.COMPOSTER);
            }
        } else {
            tag.putBoolean(TAG_CHAOTIC_FATE, !active);
            player.sendSystemMessage(Component.translatable(active ? "troverhaul.skill.susanoo.chaotic_fate_disarmed" : "troverhaul.skill.susanoo.chaotic_fate_armed").withStyle(active ? ChatFormatting.GRAY : ChatFormatting.DARK_PURPLE));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), active ? TensuraSoundEvents.BUFF_DEACTIVATE.get() : TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
        instance.markDirty();
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Toggle values are 100 critical chance, 100 dodge negation and 1 resistance degradation, or 0
     * to remove each one.
     */
    private static void applyToggleAttributes(LivingEntity entity, boolean certain, boolean optimal, boolean nullBreaker) {
        applyAttribute(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, CERTAIN_OUTCOME, certain ? 100.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, OPTIMAL_ACTION, optimal ? 100.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, NULL_BREAKER, nullBreaker ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applyMasteredSkillBonus(LivingEntity entity, int masteredSkills) {
        // Negative counts are clamped to 0, and each mastered skill is worth 8 points on both
        // attributes.
        double amount = Math.max(0, masteredSkills) * 8.0;
        applyAttribute(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, LEARNING_BONUS, amount, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, MASTERY_BONUS, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Runs every tick. Trace: active with no spatial-domination modifier adds or refreshes this
     * boost; active with spatial domination present removes it or leaves it absent; inactive
     * removes it. Our boost therefore never stays alongside spatial domination.
     */
    private static void applyAbsolutePassage(LivingEntity entity, boolean active) {
        AttributeInstance space = entity.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (space != null) {
            if (active && (space.getModifier(SPACE_BOOST) == null || space.getModifier(SPATIAL_DOMINATION) == null)) {
                if (space.getModifier(SPATIAL_DOMINATION) == null) {
                    double amount = Math.max(0.0, 2.5);
                    // 2.5 with ADD_MULTIPLIED_TOTAL multiplies the final space-boost value by 3.5.
                    space.addOrUpdateTransientModifier(new AttributeModifier(SPACE_BOOST, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else {
                space.removeModifier(SPACE_BOOST);
            }
        }
        // While slotted, infinite imprisonment is removed again on every tick it appears.
        if (active && entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0);
        }
    }

    /**
     * A missing attribute is a no-op. A zero amount removes the modifier by id; any other amount
     * adds or replaces a transient modifier, so it is not saved with the entity and is rebuilt by
     * onTick.
     */
    private static void applyAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        if (amount == 0.0) {
            instance.removeModifier(id);
        } else {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Counts the owner's learned skills that are mastered. Temporary skills and this skill itself
     * are excluded, so the bonus cannot feed on its own mastery.
     */
    private static int countMasteredSkills(LivingEntity entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        if (skills == null) {
            return 0;
        }
        int count = 0;
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            if (learned.isTemporarySkill()) {
                continue;
            }
            ManasSkill skill = learned.getSkill();
            if (skill instanceof SusanooSkill) {
                continue;
            }
            if (learned.isMastered(entity)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only Tensura damage sources can carry these flags. Other sources pass through unchanged.
     */
    private static void applySourceBypass(DamageSource source, boolean dodge, boolean resistance, boolean barrier) {
        if (source instanceof TensuraDamageSource tensuraSource) {
            if (dodge) {
                tensuraSource.tensura$setDodgeBypass();
            }
            if (resistance) {
                // Raises the bypass level to at least 3 and never lowers a higher level already on
                // the source.
                tensuraSource.tensura$setResistanceBypassLevel(Math.max(tensuraSource.tensura$getResistanceBypassLevel(), 3.0F));
            }
            if (barrier) {
                tensuraSource.tensura$setBarrierBypassLevel(Math.max(tensuraSource.tensura$getBarrierBypassLevel(), 3.0F));
            }
        }
    }

    /**
     * Removes every modifier on the multilayer-barrier attribute. The break sound plays only if
     * there was something to remove.
     */
    private static void shatterBarrier(LivingEntity target) {
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null || barrier.getModifiers().isEmpty()) {
            return;
        }

        barrier.removeModifiers();
        target.level().playSound(null, target.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    /**
     * One modifier id per owner, so several owners' reductions stay separate while repeated hits
     * from one owner accumulate. It returns false only when the target has no max-health
     * attribute.
     */
    private boolean reduceMaxHealth(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, float damage) {
        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return false;
        }

        ResourceLocation modifierId = chaoticModifier(owner.getUUID());
        AttributeModifier existing = health.getModifier(modifierId);
        double currentReduction = existing == null ? 0.0 : existing.amount();
        // Each point of damage removes 3.5 max health. For example, an existing -7 and 4 damage
        // give -7 - 14 = -21. The min with 0 keeps the amount from ever becoming positive.
        double newReduction = Math.min(0.0, currentReduction - damage * 3.5);
        // Permanent, unlike the toggle modifiers, so the reduction is saved with the target and
        // survives reloads until it is explicitly removed.
        health.addOrReplacePermanentModifier(new AttributeModifier(modifierId, newReduction, AttributeModifier.Operation.ADD_VALUE));
        // Both records are written so that either the owner's skill or the target can later find
        // and undo this reduction.
        rememberChaoticTarget(instance, target.getUUID());
        rememberChaoticOwner(target, owner.getUUID());

        // Health is clamped to the new maximum, but never below 1. If max health falls to 0.5,
        // health above 1 is set to 1.
        float newMax = (float) Math.max(1.0, target.getMaxHealth());
        if (target.getHealth() > newMax) {
            target.setHealth(newMax);
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WITCH, 1.0);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 0.7F, 0.9F);
        TroverhaulSkillMath.addMastery(instance, owner, 10);
        instance.markDirty();
        return true;
    }

    /**
     * Deduplicates through a set and rewrites the list only when the UUID is new. Rewriting does
     * not keep the original order.
     */
    private static void rememberChaoticTarget(ManasSkillInstance instance, UUID targetId) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag old = tag.getList(TAG_CHAOTIC_TARGETS, Tag.TAG_STRING);
        Set<String> values = new HashSet<>();
        for (int i = 0; i < old.size(); i++) {
            values.add(old.getString(i));
        }
        if (values.add(targetId.toString())) {
            ListTag updated = new ListTag();
            values.stream().map(StringTag::valueOf).forEach(updated::add);
            tag.put(TAG_CHAOTIC_TARGETS, updated);
            instance.markDirty();
        }
    }

    /**
     * Removes only this owner's modifier. It returns false when the target carries none, so the
     * caller skips the cooldown and feedback.
     */
    private static boolean restoreChaoticTarget(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return false;
        }

        ResourceLocation modifierId = chaoticModifier(owner.getUUID());
        if (health.getModifier(modifierId) == null) {
            return false;
        }
        health.removeModifier(modifierId);
        forgetChaoticOwner(target, owner.getUUID());
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
        removeRememberedChaoticTarget(instance, target.getUUID());
        return true;
    }

    /**
     * An emptied list removes the key entirely, which matches the contains checks used before
     * reading it.
     */
    private static void removeRememberedChaoticTarget(ManasSkillInstance instance, UUID targetId) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_CHAOTIC_TARGETS)) {
            return;
        }
        ListTag stored = tag.getList(TAG_CHAOTIC_TARGETS, Tag.TAG_STRING);
        ListTag updated = new ListTag();
        for (int i = 0; i < stored.size(); i++) {
            String value = stored.getString(i);
            if (!targetId.toString().equals(value)) {
                updated.add(StringTag.valueOf(value));
            }
        }
        if (updated.isEmpty()) {
            tag.remove(TAG_CHAOTIC_TARGETS);
        } else {
            tag.put(TAG_CHAOTIC_TARGETS, updated);
        }
        instance.markDirty();
    }

    /**
     * Undoes this owner's reductions on targets it can find in any loaded level. Malformed UUIDs
     * are dropped; unloaded targets are kept for later unless forceClear is set.
     */
    private static void restoreLoadedChaoticTargets(ManasSkillInstance instance, LivingEntity owner, boolean forceClear) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_CHAOTIC_TARGETS)) {
            return;
        }
        ListTag stored = tag.getList(TAG_CHAOTIC_TARGETS, Tag.TAG_STRING);
        ListTag unresolved = new ListTag();
        ResourceLocation modifierId = chaoticModifier(owner.getUUID());
        for (int i = 0; i < stored.size(); i++) {
            UUID uuid = parseUuid(stored.getString(i));
            if (uuid == null) {
                continue;
            }
            Entity entity = findLoadedEntity(owner, uuid);
            // A loaded living entity is dropped from the list whether or not it has a max-health
            // attribute.
            if (entity instanceof LivingEntity living) {
                AttributeInstance health = living.getAttribute(Attributes.MAX_HEALTH);
                if (health != null) {
                    health.removeModifier(modifierId);
                    forgetChaoticOwner(living, owner.getUUID());
                    if (living.getHealth() > living.getMaxHealth()) {
                        living.setHealth(living.getMaxHealth());
                    }
                }
            } else if (!forceClear) {
                unresolved.add(StringTag.valueOf(uuid.toString()));
            }
        }
        if (unresolved.isEmpty()) {
            tag.remove(TAG_CHAOTIC_TARGETS);
        } else {
            tag.put(TAG_CHAOTIC_TARGETS, unresolved);
        }
        instance.markDirty();
    }

    /**
     * Searches the owner's level first, then every level on the server. It returns null on the
     * client or when the entity is not loaded anywhere.
     */
    private static Entity findLoadedEntity(LivingEntity owner, UUID uuid) {
        if (!(owner.level() instanceof ServerLevel ownerLevel)) {
            return null;
        }
        Entity local = ownerLevel.getEntity(uuid);
        if (local != null || ownerLevel.getServer() == null) {
            return local;
        }
        for (ServerLevel level : ownerLevel.getServer().getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The id is derived only from the owner's UUID, so the same id is found on every target this
     * owner reduced.
     */
    private static ResourceLocation chaoticModifier(UUID ownerId) {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "susanoo_fate_" + ownerId.toString().replace("-", ""));
    }

    /**
     * Server-side check on a target. For each owner it lists, a malformed UUID or an already
     * missing modifier is dropped. An offline owner is kept. An online owner is kept only if its
     * Susanoo instance still lists this target; otherwise the reduction is removed and health is
     * clamped.
     */
    public static void validateChaoticFateTarget(LivingEntity target) {
        if (target.getServer() == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.contains(TAG_TARGET_CHAOTIC_OWNERS, Tag.TAG_LIST)) {
            return;
        }
        ListTag stored = data.getList(TAG_TARGET_CHAOTIC_OWNERS, Tag.TAG_STRING);
        ListTag retained = new ListTag();
        for (int i = 0; i < stored.size(); i++) {
            UUID ownerId = parseUuid(stored.getString(i));
            if (ownerId == null) {
                continue;
            }
            AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
            if (health == null || health.getModifier(chaoticModifier(ownerId)) == null) {
                continue;
            }
            ServerPlayer owner = target.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) {
                // Owner is offline; keep the reduction until it can be verified.
                retained.add(StringTag.valueOf(ownerId.toString()));
                continue;
            }
            Skills skills = SkillAPI.getSkillsFrom(owner);
            // An online owner without the skill counts as not remembering the target, so a
            // forgotten skill's reductions are cleared here.
            ManasSkillInstance susanoo = skills == null ? null : skills.getSkill(SkillRegistry.SUSANOO.get()).orElse(null);
            if (susanoo != null && remembersTarget(susanoo, target.getUUID())) {
                retained.add(StringTag.valueOf(ownerId.toString()));
            } else {
                health.removeModifier(chaoticModifier(ownerId));
                if (target.getHealth() > target.getMaxHealth()) {
                    target.setHealth(target.getMaxHealth());
                }
            }
        }
        if (retained.isEmpty()) {
            data.remove(TAG_TARGET_CHAOTIC_OWNERS);
        } else {
            data.put(TAG_TARGET_CHAOTIC_OWNERS, retained);
        }
    }

    /**
     * Skips duplicates. getList returns a fresh empty list when the key is absent, so the put is
     * what attaches a new list to the data.
     */
    private static void rememberChaoticOwner(LivingEntity target, UUID ownerId) {
        CompoundTag data = target.getPersistentData();
        ListTag stored = data.getList(TAG_TARGET_CHAOTIC_OWNERS, Tag.TAG_STRING);
        for (int i = 0; i < stored.size(); i++) {
            if (ownerId.toString().equals(stored.getString(i))) {
                return;
            }
        }
        stored.add(StringTag.valueOf(ownerId.toString()));
        data.put(TAG_TARGET_CHAOTIC_OWNERS, stored);
    }

    private static void forgetChaoticOwner(LivingEntity target, UUID ownerId) {
        CompoundTag data = target.getPersistentData();
        ListTag stored = data.getList(TAG_TARGET_CHAOTIC_OWNERS, Tag.TAG_STRING);
        ListTag retained = new ListTag();
        for (int i = 0; i < stored.size(); i++) {
            if (!ownerId.toString().equals(stored.getString(i))) {
                retained.add(StringTag.valueOf(stored.getString(i)));
            }
        }
        if (retained.isEmpty()) {
            data.remove(TAG_TARGET_CHAOTIC_OWNERS);
        } else {
            data.put(TAG_TARGET_CHAOTIC_OWNERS, retained);
        }
    }

    /**
     * Uses getTag rather than getOrCreateTag, so checking an instance that has no tag returns
     * false without creating one.
     */
    private static boolean remembersTarget(ManasSkillInstance instance, UUID targetId) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return false;
        }
        ListTag stored = tag.getList(TAG_CHAOTIC_TARGETS, Tag.TAG_STRING);
        for (int i = 0; i < stored.size(); i++) {
            if (targetId.toString().equals(stored.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A malformed string returns null, and every caller skips such entries.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Reflected damage is never reflected again, which stops two reflecting owners from bouncing a
     * hit back and forth.
     */
    private static boolean canReflect(DamageSource source) {
        if (source.is(TensuraDamageTypes.REFLECTED)) {
            return false;
        }
        // Physical attacks and Tensura magic always qualify. Otherwise only intrinsic or extra
        // skills qualify, taken from the source's skill type or from its ability instance's skill.
        if (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isTensuraMagic(source)) {
            return true;
        } else {
            if (source instanceof TensuraDamageSource tensuraSource) {
                SkillType sourceType = tensuraSource.tensura$getSkillType();
                if (sourceType == SkillType.INTRINSIC || sourceType == SkillType.EXTRA) {
                    return true;
                } else {
                    ManasSkillInstance ability = tensuraSource.tensura$getAbilityInstance();
                    return ability != null && ability.getSkill() instanceof Skill skill && (skill.getType() == SkillType.INTRINSIC || skill.getType() == SkillType.EXTRA);
                }
            }
            return false;
        }
    }

    /**
     * The counter grows by one per active tick and is removed on any inactive tick. Every 100th
     * consecutive tick grants a mastery point, so 250 active ticks give 2 points with 50 carried
     * over.
     */
    private void tickPassiveMastery(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!active) {
            tag.remove(TAG_ACTIVE_TICKS);
            return;
        }
        int ticks = tag.getInt(TAG_ACTIVE_TICKS) + 1;
        tag.putInt(TAG_ACTIVE_TICKS, ticks);
        if (ticks % 100 == 0) {
            instance.addMasteryPoint(entity);
        }
        instance.markDirty();
    }
}
