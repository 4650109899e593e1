/*
 * Implements an ultimate skill with a toggled passive and four key-pressed modes, and all of its
 * effects run on the server. While toggled, every tick turns harmful effects on the holder into
 * mapped beneficial ones and renews fifteen hidden buffs for 140 ticks. An instance-tag counter of
 * those ticks feeds mastery. Incoming harmful effects are swapped for their reversals and copied
 * back to a living source, and attacks from a living attacker are answered with reflected damage.
 * Pressed modes flip curses and blessings on items, flip a target's effects for an hour, set CHAOS
 * alignment, or grant a five-minute buff set, using fixed reversal tables with random fallbacks
 * from fixed lists.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

public class DeusExMachinaSkill extends Skill {
    /**
     * Mode indices 0 to 3 match the count returned by getModes. onPressed, getMagiculeCost and
     * getModeId each switch on them, so a new mode must be added to all three switches and to
     * getModes.
     */
    private static final int MODE_PARADOX_BUFF = 0;
    private static final int MODE_PARADOX_DEBUFF = 1;
    private static final int MODE_ALIGNMENT_REVERSE = 2;
    private static final int MODE_HEAVENLY_FUSION = 3;
    /**
     * Mode value handed to createSource for reflected damage in onTakenDamage. It lies outside the
     * 0 to 3 range used by the pressed modes.
     */
    private static final int REFLECTION_INTERNAL_MODE = 99;
    /**
     * At 20 ticks per second this is 72,000 ticks, the duration forced on effects flipped by the
     * two paradox modes.
     */
    private static final int HOUR_TICKS = 20 * 60 * 60;
    private static final String TAG_INVERTED_PARADOX = "DeusExMachina.InvertedParadox";
    private static final String TAG_INVERTED_REFLECTION = "DeusExMachina.InvertedReflection";
    /**
     * Key in the skill instance's tag holding the number of consecutive server ticks the passive
     * has been toggled on.
     */
    private static final String TAG_ACTIVE_TICKS = "DeusExMachina.ActiveTicks";

    /**
     * Fifteen buffs that grantPotionBuffs applies hidden, at amplifier 0, or 1 when mastered. The
     * passive refreshes them every tick, and the paradox buff mode applies them for an hour.
     */
    private static final List<Holder<MobEffect>> POTION_BUFFS = List.of(
            MobEffects.MOVEMENT_SPEED,
            MobEffects.DIG_SPEED,
            MobEffects.DAMAGE_BOOST,
            MobEffects.JUMP,
            MobEffects.REGENERATION,
            MobEffects.DAMAGE_RESISTANCE,
            MobEffects.FIRE_RESISTANCE,
            MobEffects.WATER_BREATHING,
            MobEffects.NIGHT_VISION,
            MobEffects.HEALTH_BOOST,
            MobEffects.ABSORPTION,
            MobEffects.SATURATION,
            MobEffects.LUCK,
            MobEffects.CONDUIT_POWER,
            MobEffects.DOLPHINS_GRACE
    );

    /**
     * Fallback pool picked uniformly when a curse has no entry in getReversedCurse. isBlessing
     * checks these same eight keys, so edits to one should be matched in the other.
     */
    private static final List<ResourceKey<Enchantment>> RANDOM_BLESSINGS = List.of(
            TensuraEnchantments.VITALITY,
            TensuraEnchantments.VIGOR,
            TensuraEnchantments.TRANSCENDENCE,
            TensuraEnchantments.GROWTH,
            TensuraEnchantments.RESTORATION,
            TensuraEnchantments.HOLY_COAT,
            TensuraEnchantments.MAGIC_INTERFERENCE,
            TensuraEnchantments.DEAD_END_RAINBOW
    );

    /**
     * Fallback pool used when a blessing has no entry in getReversedBlessing, which covers
     * HOLY_COAT, MAGIC_INTERFERENCE and DEAD_END_RAINBOW.
     */
    private static final List<ResourceKey<Enchantment>> RANDOM_CURSES = List.of(
            TensuraEnchantments.ENERVATION,
            TensuraEnchantments.LETHARGY,
            TensuraEnchantments.SEALING,
            TensuraEnchantments.STAGNATION,
            TensuraEnchantments.RUINATION
    );

    /**
     * True only while reflectNegativeEffect adds the copied effect to the caster. onEffectAdded
     * checks it, so if the caster also holds this skill toggled, the copy is not reflected again
     * and the effect does not bounce back and forth.
     */
    private static boolean reflectingEffect;

    public DeusExMachinaSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/deus_ex_machina.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode outside 1 to 3 falls to the buff id, so getModeName always builds a key from
        // one of four ids.
        return switch (mode) {
            case MODE_PARADOX_DEBUFF -> "inverted_paradox_debuff";
            case MODE_ALIGNMENT_REVERSE -> "alignment_reverse";
            case MODE_HEAVENLY_FUSION -> "heavenly_fusion";
            default -> "inverted_paradox_buff";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.deus_ex_machina.mode." + this.getModeId(instance, curMode));
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.deus_ex_machina");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.deus_ex_machina.description");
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
        Skills skills = SkillAPI.getSkillsFrom(entity);
        return skills != null && UltimateEvolutionProgress.hasDeusExMachinaRequirements(entity, skills, newEP);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Base magicule cost per mode, scaled by masteredCost. An unknown mode starts from 0.
        double cost = switch (mode) {
            case MODE_PARADOX_BUFF -> 5_000.0D;
            case MODE_PARADOX_DEBUFF -> 6_500.0D;
            case MODE_ALIGNMENT_REVERSE -> 3_500.0D;
            case MODE_HEAVENLY_FUSION -> 8_000.0D;
            default -> 0.0D;
        };
        return TroverhaulSkillMath.masteredCost(instance, entity, cost);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling is allowed at zero or positive mastery. A negative mastery blocks it, the same
        // value onLearnSkill treats as not yet learned.
        return instance.getMastery() >= 0;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The passive works by reapplying a 140-tick cleanse and buff set every server tick, so the
     * effects never run out while toggled and wear off about seven seconds after toggling off.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        boolean passive = instance.isToggled();
        if (passive) {
            cleanseNegativeEffects(entity, entity, 140, false);
            grantPotionBuffs(entity, instance.isMastered(entity), 140);
        }
        // Called whether or not the passive is on, so that toggling off clears the tick counter.
        this.tickPassiveMastery(instance, entity, passive);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Pressed modes need a player caster and run on the server only.
        if (!(entity instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        switch (mode) {
            case MODE_PARADOX_BUFF -> invertedParadoxBuff(instance, player, mode);
            case MODE_PARADOX_DEBUFF -> invertedParadoxDebuff(instance, player, mode);
            case MODE_ALIGNMENT_REVERSE -> alignmentReverse(instance, player, mode);
            case MODE_HEAVENLY_FUSION -> heavenlyFusion(instance, player, mode);
            // Reached only for a mode value outside 0 to 3.
            default -> player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.passive_toggle_hint")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Every branch returns true, so the effect is never refused; harmful ones are replaced through
     * effectInstance.set. For example, Poison amplifier 1 for 100 ticks from a living caster puts
     * the same Poison on the caster, while the holder gets Regeneration amplifier 1 for max(100,
     * 140) = 140 ticks.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effectInstance) {
        MobEffectInstance effect = effectInstance.get();
        // A harmful effect is one in the HARMFUL category or tagged SKILL_DEBUFF; every other
        // effect passes through unchanged.
        if (effect == null || !isNegativeEffect(effect)) {
            return true;
        }
        if (!instance.isToggled()) {
            return true;
        }
        if (!reflectingEffect) {
            reflectNegativeEffect(entity, source, effect);
        }
        // The effect's duration is raised to at least 140 ticks here, and reversedDebuff with
        // forceDuration false keeps that larger value.
        effectInstance.set(reversedDebuff(effect, Math.max(effect.getDuration(), 140), false));
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Reflection needs the passive on, the server side, and a living, alive attacker other
        // than the owner; environmental damage with no entity is never reflected.
        if (!instance.isToggled() || owner.level().isClientSide() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == owner || !attacker.isAlive()) {
            return true;
        }
        // Damage that is already reflected is not reflected again, so two toggled holders cannot
        // trade reflections forever; damage tagged as bypassing invulnerability is also left
        // alone.
        if (!canReflectDamage(source)) {
            return true;
        }
        // The reflected source is marked spiritual and set to bypass dodge, with barrier and
        // resistance bypass level 3, when it is a TensuraDamageSource.
        DamageSource reflected = createSource(instance, owner, TensuraDamageTypes.REFLECTED, REFLECTION_INTERNAL_MODE);
        if (reflected instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setSpiritual();
            tensuraSource.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
            tensuraSource.tensura$setDodgeBypass();
            tensuraSource.tensura$setBarrierBypassLevel(3.0F);
            tensuraSource.tensura$setResistanceBypassLevel(3.0F);
        }
        // Reflected damage is the incoming amount times 1.5 when mastered, with a floor of 1; 10
        // incoming gives 15 mastered or 10 otherwise, and 0.4 incoming gives 1.
        float multiplier = (float) (instance.isMastered(owner) ? 1.5D : 1.0D);
        // Clearing the attacker's invulnerability frames lets the reflected hit land even if the
        // attacker was hurt moments ago.
        attacker.invulnerableTime = 0;
        boolean reflectedHit = attacker.hurt(reflected, Math.max(1.0F, amount.get() * multiplier));
        // Sound, particles, six mastery points and a false return happen only when the reflected
        // hit lands; a failed reflection returns true.
        if (reflectedHit) {
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    TensuraSoundEvents.REFLECTION.get(), TensuraSkill.ABILITY_SOUND,1.0F, 0.9F);
            TensuraParticleHelper.addServerParticlesAroundSelf(owner, ParticleTypes.ENCHANT, 0.8D);
            TroverhaulSkillMath.addMastery(instance, owner, 6);
            return false;
        }
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Applies the passive bundle at once instead of waiting for the next tick.
        this.setPassiveBundle(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.setPassiveBundle(instance, entity, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and instances with negative mastery skip the alignment and REVERSER
        // handling.
        if (instance.isTemporarySkill() || instance.getMastery() < 0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Alignment is read before REVERSER is forgotten and CHAOS is written again afterwards, so
        // a holder that was CHAOS ends CHAOS whatever forgetting that skill changes.
        boolean wasChaos = existence.getAlignment() == Alignment.CHAOS;
        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) {
            storage.getSkill(UniqueSkills.REVERSER.get()).ifPresent(storage::forgetSkill);
        }
        if (wasChaos) {
            setChaos(entity);
        }
    }

    private void invertedParadoxBuff(ManasSkillInstance instance, Player player, int mode) {
        // A cursed item in either hand takes priority over targeting; the main hand is checked
        // first.
        ItemStack stack = cursedHeldItem(player);
        if (!stack.isEmpty()) {
            // Magicule is checked and paid before the conversion runs.
            if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
                return;
            }
            if (!convertCursesToBlessings(player, stack)) {
                player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.no_curse")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            // Item path: 10 mastery points and a 25-second cooldown unit value, then return so no
            // entity is touched.
            player.swing(InteractionHand.MAIN_HAND, true);
            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.ENCHANT, 2.0D);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, TensuraSkill.ABILITY_SOUND,1.0F, 1.1F);
            TroverhaulSkillMath.addMastery(instance, player, 10);
            instance.setCoolDown(25, mode);
            return;
        }
        // Without a cursed item, the looked-at entity within 32 blocks is the target, and the
        // caster is the target when nothing is looked at.
        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 32.0D, true);
        if (target == null) {
            target = player;
        }
        // Other players with invulnerable abilities are skipped before any magicule is spent; the
        // caster may always target themself.
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable && target != player) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }
        // forceDuration true makes each flipped effect last exactly one hour. Mastery is 12 when
        // at least one effect was flipped and 6 when only buffs were granted.
        boolean changed = cleanseNegativeEffects(target, player, HOUR_TICKS, true);
        grantPotionBuffs(target, instance.isMastered(player), HOUR_TICKS);
        success(instance, player, target, changed ? 12 : 6, mode, 25);
    }

    private void invertedParadoxDebuff(ManasSkillInstance instance, Player player, int mode) {
        // Unlike the buff mode, this mode never falls back to the caster, and a missing or dead
        // target only shows a message.
        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 32.0D, false);
        if (target == null || !target.isAlive()) {
            player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Any invulnerable player target is skipped, and no magicule is spent.
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }
        boolean changed = curseBeneficialEffects(target, player, HOUR_TICKS, true);
        // The compound assignment always calls the gear conversion, so equipment is cursed even
        // when effects were already flipped.
        changed |= convertGearBlessingsToCurses(player, target);
        // The fixed debuff set is applied only when neither effects nor gear changed, so every
        // paid cast does something.
        if (!changed) {
            inflictFallbackDebuffs(target, player);
        }
        this.success(instance, player, target, 14, mode, 35);
    }

    private void alignmentReverse(ManasSkillInstance instance, Player player, int mode) {
        LivingEntity target = player;
        // Only a mastered skill may target another entity; otherwise the caster always targets
        // themself.
        if (instance.isMastered(player)) {
            LivingEntity looked = TroverhaulSkillHelper.getTargetingEntity(player, 32.0D, true);
            if (looked != null) {
                target = looked;
            }
        }
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable && target != player) {
            return;
        }
        // Eligibility is checked before magicule is paid, so a refused target costs nothing.
        if (!canBecomeChaos(target)) {
            player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.alignment_denied")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }
        setChaos(target);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND,1.0F, 0.8F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SCULK_SOUL, 2.0D);
        player.swing(InteractionHand.MAIN_HAND, true);
        // Changing another entity's alignment gives 16 mastery points, and changing your own gives
        // 8.
        TroverhaulSkillMath.addMastery(instance, player, target == player ? 8 : 16);
        instance.setCoolDown(45, mode);
        player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.chaos", target.getDisplayName())
                .withStyle(ChatFormatting.RED), true);
    }

    private void heavenlyFusion(ManasSkillInstance instance, Player player, int mode) {
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }
        // 6,000 ticks is five minutes. Amplifiers count from 0, so Health Boost 4 is level V and
        // Absorption 2 is level III, while Regeneration and Resistance go up one level when
        // mastered.
        int duration = 20 * 60 * 5;
        int regen = instance.isMastered(player) ? 2 : 1;
        int resistance = instance.isMastered(player) ? 1 : 0;
        player.addEffect(hiddenEffect(MobEffects.HEALTH_BOOST, duration, 4), player);
        player.addEffect(hiddenEffect(MobEffects.ABSORPTION, duration, 2), player);
        player.addEffect(hiddenEffect(MobEffects.REGENERATION, duration, regen), player);
        player.addEffect(hiddenEffect(MobEffects.DAMAGE_RESISTANCE, duration, resistance), player);
        player.addEffect(hiddenEffect(MobEffects.FIRE_RESISTANCE, duration, 0), player);
        player.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.END_ROD, 1.5D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND,1.0F, 0.75F);
        TroverhaulSkillMath.addMastery(instance, player, 12);
        // Mastery halves the cooldown value from 90 to 45.
        instance.setCoolDown(instance.isMastered(player) ? 45 : 90, mode);
        player.displayClientMessage(Component.translatable("troverhaul.skill.deus_ex_machina.heavenly_fusion")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Shared finish for the two paradox modes: particles spawn at the target, but the swing, the
     * sound, the mastery and the cooldown belong to the caster.
     */
    private void success(ManasSkillInstance instance, Player player, LivingEntity target, int mastery, int mode, int cooldown) {
        player.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.COMPOSTER, 2.0D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND,1.0F, 1.0F);
        TroverhaulSkillMath.addMastery(instance, player, mastery);
        instance.setCoolDown(cooldown, mode);
    }

    /**
     * Both toggle directions clear the legacy tags. Turning on applies the bundle at once, and
     * turning off drops the tick counter; markDirty flags the changed tag.
     */
    private void setPassiveBundle(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        clearLegacyPassiveTags(instance);
        if (enabled) {
            cleanseNegativeEffects(entity, entity, 140, false);
            grantPotionBuffs(entity, instance.isMastered(entity), 140);
        } else {
            instance.getOrCreateTag().remove(TAG_ACTIVE_TICKS);
        }
        instance.markDirty();
    }

    private static void clearLegacyPassiveTags(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_INVERTED_PARADOX);
        tag.remove(TAG_INVERTED_REFLECTION);
    }

    /**
     * The counter grows by one per active tick and awards a mastery point at every multiple of
     * 100, once each five seconds; for example ticks 100 and 200 each give one point. Going
     * inactive removes the key, so partial progress toward the next point is lost.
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

    private static boolean cleanseNegativeEffects(LivingEntity target, LivingEntity source, int duration, boolean forceDuration) {
        boolean changed = false;
        // Iterates a copy because addEffect and removeEffect change the live effect collection
        // during the loop.
        for (MobEffectInstance active : List.copyOf(target.getActiveEffects())) {
            if (!isNegativeEffect(active)) {
                continue;
            }
            // The reversal is added before the original is removed; with forceDuration false it
            // keeps the longer of the original duration and the given one.
            target.addEffect(reversedDebuff(active, duration, forceDuration), source);
            target.removeEffect(active.getEffect());
            changed = true;
        }
        return changed;
    }

    private static boolean curseBeneficialEffects(LivingEntity target, LivingEntity source, int duration, boolean forceDuration) {
        boolean changed = false;
        for (MobEffectInstance active : List.copyOf(target.getActiveEffects())) {
            // Uses isBeneficial rather than the category check, and each flipped buff without a
            // table entry becomes Weakness.
            if (!active.getEffect().value().isBeneficial()) {
                continue;
            }
            target.addEffect(reversedBuff(active, duration, forceDuration), source);
            target.removeEffect(active.getEffect());
            changed = true;
        }
        return changed;
    }

    private static void grantPotionBuffs(LivingEntity target, boolean mastered) {
        // Two-argument form with an 80-tick duration.
        grantPotionBuffs(target, mastered, 80);
    }

    private static void grantPotionBuffs(LivingEntity target, boolean mastered, int duration) {
        int amplifier = mastered ? 1 : 0;
        for (Holder<MobEffect> effect : POTION_BUFFS) {
            // No source entity is passed here, unlike the other effect applications in this class.
            target.addEffect(hiddenEffect(effect, duration, amplifier));
        }
    }

    private static void inflictFallbackDebuffs(LivingEntity target, LivingEntity source) {
        // 1,200 ticks is one minute; the vanilla debuffs are level II and the two Tensura ones
        // level I.
        int duration = 20 * 60;
        target.addEffect(hiddenEffect(MobEffects.WEAKNESS, duration, 1), source);
        target.addEffect(hiddenEffect(MobEffects.MOVEMENT_SLOWDOWN, duration, 1), source);
        target.addEffect(hiddenEffect(MobEffects.DIG_SLOWDOWN, duration, 1), source);
        target.addEffect(hiddenEffect(MobEffects.HUNGER, duration, 1), source);
        target.addEffect(hiddenEffect(MobEffects.UNLUCK, duration, 1), source);
        target.addEffect(hiddenEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), duration, 0), source);
        target.addEffect(hiddenEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), duration, 0), source);
    }

    private static void reflectNegativeEffect(LivingEntity target, @Nullable Entity source, MobEffectInstance effect) {
        // Reflects only onto a living source that differs from the target, so effects a holder
        // applies to itself are not copied.
        if (!(source instanceof LivingEntity caster) || caster == target) {
            return;
        }
        reflectingEffect = true;
        // The finally block resets the flag even if addEffect throws, so later reflections are not
        // blocked.
        try {
            // The copy keeps the original effect, duration and amplifier, and names the skill
            // holder as its source.
            caster.addEffect(cloneEffect(effect, effect.getEffect(), effect.getDuration(), effect.getAmplifier()), target);
        } finally {
            reflectingEffect = false;
        }
    }

    /**
     * Level is scaled by the table multiplier using 1-based levels. Fragility amplifier 3 gives
     * round(4 × 0.5) − 1 = 1, Resistance II; amplifier 0 gives round(0.5) − 1 = 0. Corrosion
     * amplifier 0 gives round(1 × 2) − 1 = 1. An unmapped harmful effect becomes Regeneration at
     * the same level.
     */
    private static MobEffectInstance reversedDebuff(MobEffectInstance effect, int duration, boolean forceDuration) {
        Pair<Holder<MobEffect>, Float> reversed = getReversedDebuff(effect.getEffect());
        Holder<MobEffect> output = reversed == null ? MobEffects.REGENERATION : reversed.getFirst();
        float multiplier = reversed == null ? 1.0F : reversed.getSecond();
        int amplifier = Math.max(0, Math.round((effect.getAmplifier() + 1) * multiplier) - 1);
        return cloneEffect(effect, output, forceDuration ? duration : Math.max(effect.getDuration(), duration), amplifier);
    }

    /**
     * Same arithmetic toward curses: Jump amplifier 1 gives round(2 × 2) − 1 = 3 on Burden, and an
     * unmapped buff becomes Weakness at the same level.
     */
    private static MobEffectInstance reversedBuff(MobEffectInstance effect, int duration, boolean forceDuration) {
        Pair<Holder<MobEffect>, Float> reversed = getReversedBuff(effect.getEffect());
        Holder<MobEffect> output = reversed == null ? MobEffects.WEAKNESS : reversed.getFirst();
        float multiplier = reversed == null ? 1.0F : reversed.getSecond();
        int amplifier = Math.max(0, Math.round((effect.getAmplifier() + 1) * multiplier) - 1);
        return cloneEffect(effect, output, forceDuration ? duration : Math.max(effect.getDuration(), duration), amplifier);
    }

    private static MobEffectInstance cloneEffect(MobEffectInstance input, Holder<MobEffect> effect, int duration, int amplifier) {
        // Builds the replacement through hiddenEffect with the given effect, duration and
        // amplifier.
        return hiddenEffect(effect, duration, amplifier);
    }

    private static MobEffectInstance hiddenEffect(Holder<MobEffect> effect, int duration, int amplifier) {
        // Ambient, particles and icon are all off, so these effects show no particles or HUD icon.
        return new MobEffectInstance(effect, duration, amplifier, false, false, false);
    }

    private static boolean isNegativeEffect(MobEffectInstance effect) {
        // The tag check lets skill debuffs count as negative even when their category is not
        // HARMFUL.
        return effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                || effect.getEffect().is(TensuraTags.MobEffects.SKILL_DEBUFF);
    }

    @Nullable
    private static Pair<Holder<MobEffect>, Float> getReversedDebuff(Holder<MobEffect> mobEffect) {
        if (mobEffect.equals(MobEffects.MOVEMENT_SLOWDOWN)) {
            return Pair.of(MobEffects.MOVEMENT_SPEED, 1.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))) {
            return Pair.of(MobEffects.MOVEMENT_SPEED, 1.0F);
        } else if (mobEffect.equals(MobEffects.WITHER)) {
            return Pair.of(MobEffects.REGENERATION, 1.0F);
        } else if (mobEffect.equals(MobEffects.POISON)) {
            return Pair.of(MobEffects.REGENERATION, 1.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION))) {
            return Pair.of(MobEffects.REGENERATION, 2.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON))) {
            return Pair.of(MobEffects.REGENERATION, 2.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN))) {
            return Pair.of(MobEffects.JUMP, 1.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY))) {
            return Pair.of(MobEffects.DAMAGE_RESISTANCE, 0.5F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS))) {
            return Pair.of(TensuraMobEffects.getReference(TensuraMobEffects.ILLUSION_BOOST), 1.0F);
        } else if (mobEffect.equals(MobEffects.DIG_SLOWDOWN)) {
            return Pair.of(MobEffects.DIG_SPEED, 1.0F);
        } else if (mobEffect.equals(MobEffects.HUNGER)) {
            return Pair.of(MobEffects.SATURATION, 1.0F);
        } else if (mobEffect.equals(MobEffects.UNLUCK)) {
            return Pair.of(MobEffects.LUCK, 1.0F);
        } else if (mobEffect.equals(MobEffects.WEAKNESS)) {
            return Pair.of(MobEffects.DAMAGE_BOOST, 1.0F);
        } else if (mobEffect.equals(MobEffects.BLINDNESS) || mobEffect.equals(MobEffects.DARKNESS)) {
            return Pair.of(MobEffects.NIGHT_VISION, 1.0F);
        } else if (mobEffect.equals(MobEffects.GLOWING)) {
            return Pair.of(MobEffects.NIGHT_VISION, 1.0F);
        }
        return null;
    }

    @Nullable
    private static Pair<Holder<MobEffect>, Float> getReversedBuff(Holder<MobEffect> mobEffect) {
        if (mobEffect.equals(MobEffects.MOVEMENT_SPEED)) {
            return Pair.of(MobEffects.MOVEMENT_SLOWDOWN, 1.0F);
        } else if (mobEffect.equals(MobEffects.REGENERATION)) {
            return Pair.of(MobEffects.WITHER, 1.0F);
        } else if (mobEffect.equals(MobEffects.SLOW_FALLING)) {
            return Pair.of(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 1.0F);
        } else if (mobEffect.equals(MobEffects.JUMP)) {
            return Pair.of(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 2.0F);
        } else if (mobEffect.equals(MobEffects.DAMAGE_RESISTANCE)) {
            return Pair.of(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 2.0F);
        } else if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.ILLUSION_BOOST))) {
            return Pair.of(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS), 1.0F);
        } else if (mobEffect.equals(MobEffects.DIG_SPEED)) {
            return Pair.of(MobEffects.DIG_SLOWDOWN, 1.0F);
        } else if (mobEffect.equals(MobEffects.SATURATION)) {
            return Pair.of(MobEffects.HUNGER, 1.0F);
        } else if (mobEffect.equals(MobEffects.LUCK)) {
            return Pair.of(MobEffects.UNLUCK, 1.0F);
        } else if (mobEffect.equals(MobEffects.DAMAGE_BOOST)) {
            return Pair.of(MobEffects.WEAKNESS, 1.0F);
        } else if (mobEffect.equals(MobEffects.INVISIBILITY)) {
            return Pair.of(MobEffects.GLOWING, 1.0F);
        } else if (mobEffect.equals(MobEffects.NIGHT_VISION)) {
            return Pair.of(MobEffects.DARKNESS, 1.0F);
        }
        return null;
    }

    private static ItemStack cursedHeldItem(Player player) {
        ItemStack main = player.getMainHandItem();
        if (hasCurse(main)) {
            return main;
        }
        ItemStack offhand = player.getOffhandItem();
        // Returns the shared empty stack when neither hand holds a curse, which the caller tests
        // with isEmpty.
        return hasCurse(offhand) ? offhand : ItemStack.EMPTY;
    }

    private static boolean hasCurse(ItemStack stack) {
        // Stored enchantments count only on enchanted books; applied enchantments are checked on
        // any item.
        return !stack.isEmpty() && (hasCurse(stack, DataComponents.ENCHANTMENTS)
                || stack.is(Items.ENCHANTED_BOOK) && hasCurse(stack, DataComponents.STORED_ENCHANTMENTS));
    }

    private static boolean hasCurse(ItemStack stack, DataComponentType<ItemEnchantments> type) {
        ItemEnchantments enchantments = stack.getOrDefault(type, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            // Any enchantment in the CURSE tag counts, including ones that getReversedCurse does
            // not map.
            if (holder.is(EnchantmentTags.CURSE)) {
                return true;
            }
        }
        return false;
    }

    private static boolean convertCursesToBlessings(LivingEntity user, ItemStack stack) {
        boolean changed = convertCursesToBlessings(user, stack, DataComponents.ENCHANTMENTS);
        if (stack.is(Items.ENCHANTED_BOOK)) {
            // Non-short-circuit so a book's stored enchantments are converted even when applied
            // ones were.
            changed |= convertCursesToBlessings(user, stack, DataComponents.STORED_ENCHANTMENTS);
        }
        return changed;
    }

    private static boolean convertCursesToBlessings(LivingEntity user, ItemStack stack, DataComponentType<ItemEnchantments> type) {
        ItemEnchantments enchantments = stack.getOrDefault(type, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) {
            return false;
        }
        // Changes go into a mutable copy while the loop walks the original key set, so the set
        // being iterated never changes.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(enchantments);
        boolean changed = false;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (!holder.is(EnchantmentTags.CURSE)) {
                continue;
            }
            // The level is kept with a floor of 1; Sealing III becomes Transcendence III. If the
            // item already holds the chosen blessing, set replaces its level with this one.
            int level = Math.max(1, enchantments.getLevel(holder));
            mutable.removeIf(enchantment -> enchantment.equals(holder));
            ResourceKey<Enchantment> blessing = getReversedCurse(holder);
            if (blessing == null) {
                // Unmapped curses get a uniformly random blessing from the fallback pool using the
                // user's random source.
                blessing = RANDOM_BLESSINGS.get(user.getRandom().nextInt(RANDOM_BLESSINGS.size()));
            }
            mutable.set(TensuraEnchantmentHelper.getEnchantment(user.level(), blessing), level);
            changed = true;
        }
        // The component is written back only when something changed, leaving untouched stacks as
        // they were.
        if (changed) {
            stack.set(type, mutable.toImmutable());
        }
        return changed;
    }

    private static boolean convertGearBlessingsToCurses(LivingEntity user, LivingEntity target) {
        boolean changed = false;
        // Walks every EquipmentSlot value of the target, so both hands and all worn slots are
        // converted.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.getItemBySlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            changed |= convertBlessingsToCurses(user, stack, DataComponents.ENCHANTMENTS);
            if (stack.is(Items.ENCHANTED_BOOK)) {
                changed |= convertBlessingsToCurses(user, stack, DataComponents.STORED_ENCHANTMENTS);
            }
        }
        return changed;
    }

    private static boolean convertBlessingsToCurses(LivingEntity user, ItemStack stack, DataComponentType<ItemEnchantments> type) {
        ItemEnchantments enchantments = stack.getOrDefault(type, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) {
            return false;
        }
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(enchantments);
        boolean changed = false;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            // Only the eight blessings listed in isBlessing are converted; other enchantments keep
            // their level.
            if (!isBlessing(holder)) {
                continue;
            }
            int level = Math.max(1, enchantments.getLevel(holder));
            mutable.removeIf(enchantment -> enchantment.equals(holder));
            ResourceKey<Enchantment> curse = getReversedBlessing(holder);
            if (curse == null) {
                // The three blessings without a table entry get a uniformly random curse from the
                // fallback pool.
                curse = RANDOM_CURSES.get(user.getRandom().nextInt(RANDOM_CURSES.size()));
            }
            mutable.set(TensuraEnchantmentHelper.getEnchantment(user.level(), curse), level);
            changed = true;
        }
        if (changed) {
            stack.set(type, mutable.toImmutable());
        }
        return changed;
    }

    private static boolean isBlessing(Holder<Enchantment> enchantment) {
        return enchantment.is(TensuraEnchantments.VITALITY)
                || enchantment.is(TensuraEnchantments.VIGOR)
                || enchantment.is(TensuraEnchantments.TRANSCENDENCE)
                || enchantment.is(TensuraEnchantments.GROWTH)
                || enchantment.is(TensuraEnchantments.RESTORATION)
                || enchantment.is(TensuraEnchantments.HOLY_COAT)
                || enchantment.is(TensuraEnchantments.MAGIC_INTERFERENCE)
                || enchantment.is(TensuraEnchantments.DEAD_END_RAINBOW);
    }

    @Nullable
    private static ResourceKey<Enchantment> getReversedCurse(Holder<Enchantment> curse) {
        if (curse.is(TensuraEnchantments.ENERVATION)) {
            return TensuraEnchantments.VITALITY;
        } else if (curse.is(TensuraEnchantments.LETHARGY)) {
            return TensuraEnchantments.VIGOR;
        } else if (curse.is(TensuraEnchantments.SEALING)) {
            return TensuraEnchantments.TRANSCENDENCE;
        } else if (curse.is(TensuraEnchantments.STAGNATION)) {
            return TensuraEnchantments.GROWTH;
        } else if (curse.is(TensuraEnchantments.RUINATION)) {
            return TensuraEnchantments.RESTORATION;
        }
        return null;
    }

    @Nullable
    private static ResourceKey<Enchantment> getReversedBlessing(Holder<Enchantment> blessing) {
        if (blessing.is(TensuraEnchantments.VITALITY)) {
            return TensuraEnchantments.ENERVATION;
        } else if (blessing.is(TensuraEnchantments.VIGOR)) {
            return TensuraEnchantments.LETHARGY;
        } else if (blessing.is(TensuraEnchantments.TRANSCENDENCE)) {
            return TensuraEnchantments.SEALING;
        } else if (blessing.is(TensuraEnchantments.GROWTH)) {
            return TensuraEnchantments.STAGNATION;
        } else if (blessing.is(TensuraEnchantments.RESTORATION)) {
            return TensuraEnchantments.RUINATION;
        }
        return null;
    }

    private static boolean canBecomeChaos(LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        var alignment = existence.getAlignment();
        // Only MAJIN or HOLY alignment, or a true hero, qualifies; any other alignment, including
        // CHAOS itself, is refused.
        return alignment == Alignment.MAJIN || alignment == Alignment.HOLY || existence.isTrueHero();
    }

    public static boolean isChaosAligned(LivingEntity target) {
        return TensuraStorages.getExistenceFrom(target).getAlignment() == Alignment.CHAOS;
    }

    public static void setChaos(LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // The existence storage is marked dirty after the alignment is written.
        existence.setAlignment(Alignment.CHAOS);
        existence.markDirty();
    }

    private static boolean canReflectDamage(DamageSource source) {
        // Both tests must pass: REFLECTED damage is excluded to stop reflection loops, and
        // invulnerability-bypassing damage is excluded too.
        return !source.is(TensuraDamageTypes.REFLECTED)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
}
