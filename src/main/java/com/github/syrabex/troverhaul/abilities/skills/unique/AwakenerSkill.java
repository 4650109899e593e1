/*
 * Defines a toggled unique skill that keeps an instant regeneration effect on its holder while
 * active. It adds a strength and haki coat boost when health falls to 35% or below, and it offers
 * a burst when pressed. canTick lets onTick run only on the server while the skill is toggled on.
 * Each tick refreshes regeneration, and then the low-health branch may spend magicules and grant
 * mastery. Toggling on applies regeneration at once, and toggling off removes it unless a stronger
 * one is present. Mastery raises amplifiers and durations and shortens the burst cooldown.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Awakener — unique skill: provides instant regeneration and combat enhancement.
 */
public class AwakenerSkill extends Skill {
    /**
     * Index of the single mode; getModeId and getModeName ignore the index and return the
     * spiritualize entries.
     */
    private static final int MODE_SPIRITUALIZE = 0;

    public AwakenerSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/awakener.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 70_000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.awakener");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.awakener.description");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "spiritualize";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.awakener.mode.spiritualize");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * Ticking is suppressed on the client and while the skill is toggled off.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide && instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The slot and toggle checks are repeated here, so onTick does nothing when the skill is
        // out of its slot or toggled off.
        if (!isInSlot(entity)) return;
        if (!instance.isToggled()) return;

        // Apply instant regeneration as infinite/ultraspeed regen
        applyRegeneration(instance, entity);

        // Emergency enhancement when HP is low
        if (entity.getHealth() / entity.getMaxHealth() > 0.35D) return;
        // Reached only at 35% health or less; for example, 7 of 20 HP gives exactly 0.35 and
        // passes. If spend reports true for the 10-magicule charge, the tick ends; the boost below
        // runs only on a false result.
        if (TroverhaulUniqueSkillSupport.spend(entity, 10.0D)) return;

        // Strengthen gets amplifier 2 when mastered and 1 otherwise, and haki coat gets one less.
        // Both last 60 ticks and are refreshed only while this low-health branch keeps running.
        int amp = instance.isMastered(entity) ? 2 : 1;
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 60, amp, false, true, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 60, amp - 1, false, true, true));
        TroverhaulUniqueSkillSupport.mastery(instance, entity, 1);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide || !isInSlot(entity)) return;
        applyRegeneration(instance, entity);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        MobEffectInstance regen = entity.getEffect(TensuraMobEffects.INSTANT_REGENERATION.get());
        int expectedAmplifier = getRegenerationAmplifier(instance, entity);
        // Regeneration is removed only at or below this skill's amplifier, so a stronger instant
        // regeneration from another source survives the toggle-off.
        if (regen != null && regen.getAmplifier() <= expectedAmplifier) {
            entity.removeEffect(TensuraMobEffects.INSTANT_REGENERATION.get());
        }
    }

    private void applyRegeneration(ManasSkillInstance instance, LivingEntity entity) {
        int amplifier = getRegenerationAmplifier(instance, entity);
        // The mastered amplifier of 1 is credited to infinite regeneration, and the unmastered
        // amplifier of 0 to ultraspeed regeneration.
        Skill sourceSkill = amplifier > 0 ? ExtraSkills.INFINITE_REGENERATION.get() : ExtraSkills.ULTRASPEED_REGENERATION.get();
        // The 240-tick duration is reapplied every tick while the skill is toggled on, so it does
        // not expire while active.
        MobEffectInstance regen = new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 240, amplifier, false, false, false);
        TensuraMobEffect.addEffect(entity, regen, entity, sourceSkill);
    }

    private static int getRegenerationAmplifier(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? 1 : 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Matches the 1500 magicules that onPressed spends.
        return 1500D;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only players can trigger the burst. As in onTick, a true result from spend ends the
        // method before any effect is applied.
        if (!(entity instanceof Player player)) return;
        if (TroverhaulUniqueSkillSupport.spend(player, 1500.0D)) return;

        // Mastered: 200 ticks, haki coat 3 and cooldown 45. Unmastered: 100 ticks, haki coat 2 and
        // cooldown 90. Fire resistance and slow falling stay at amplifier 0 in both cases.
        int duration = instance.isMastered(player) ? 200 : 100;
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), duration, instance.isMastered(player) ? 3 : 2, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, duration, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, duration, 0, false, true, true));
        player.displayClientMessage(Component.translatable("troverhaul.skill.awakener.spiritualize").withStyle(ChatFormatting.AQUA), true);
        TroverhaulUniqueSkillSupport.mastery(instance, player, 10);
        instance.setCoolDown(instance.isMastered(player) ? 45 : 90, mode);
    }
}
