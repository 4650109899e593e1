/*
 * Defines a toggleable unique skill that rewards being hurt. While it is toggled and slotted,
 * onTick grants strength and speed scaled by the greater of missing health and a damage tally.
 * recordIncomingDamage keeps that tally in the entity's persistent data for 160 ticks after the
 * latest hit, and a high tally also grants Haki coat. Pressing the skill heals the caster and
 * nearby allies and strengthens the allies. handleLastStand takes an incoming-damage event,
 * cancels a lethal hit at most once per 36000 game ticks, restores full health and stacks heavy
 * buffs, keeping its ready time on the skill instance tag.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class OvercomerSkill extends Skill {
    private static final int MODE_RALLYING_RECOVERY = 0;
    /**
     * These two keys live in the entity's persistent data and hold the accumulated damage and the
     * tickCount at which it expires.
     */
    private static final String TAG_RECENT_DAMAGE = "Troverhaul.Overcomer.RecentDamage";
    private static final String TAG_RECENT_DAMAGE_UNTIL = "Troverhaul.Overcomer.RecentDamageUntil";
    /**
     * This key is stored on the skill instance tag rather than entity data. It holds the game time
     * when last stand may fire again, and it reads 0 before the first trigger, so the skill starts
     * ready.
     */
    private static final String TAG_LAST_STAND_READY_AT = "Troverhaul.Overcomer.LastStandReadyAt";
    /**
     * The cooldown is in game ticks and is compared against level game time; at the standard 20
     * ticks per second it is 30 minutes.
     */
    private static final int LAST_STAND_COOLDOWN = 36000;
    private static final int LAST_STAND_DURATION = 600;

    public OvercomerSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/overcomer.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.overcomer");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.overcomer.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 80000.0;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "rallying_recovery";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.overcomer.mode.rallying_recovery");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking needs the server side, a toggled state and health below max, so a full-health
        // entity gets no buffs even when its recent damage is high.
        return !entity.level().isClientSide && instance.isToggled() && entity.getHealth() < entity.getMaxHealth();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!isInSlot(entity) || !instance.isToggled()) return;
        // Buffs scale with the larger of missing health and recently taken damage
        float missing = 1.0F - entity.getHealth() / entity.getMaxHealth();
        float recent = recentDamageRatio(entity);
        float pressure = Math.max(missing, recent);
        if (pressure < 0.20F) return;
        // For example, 12 of 20 health gives missing 0.4. With no recent damage, pressure is 0.4
        // and strength is (int) 2.0 = 2, which is the cap when unmastered (3 when mastered), with
        // a speed amplifier of 1. A pressure of 0.25 gives strength 1 and speed 0.
        int strength = Math.min(instance.isMastered(entity) ? 3 : 2, Math.max(0, (int) (pressure * 5.0F)));
        // These effects last 50 ticks and are re-added on every tick the conditions hold, so they
        // lapse shortly after pressure falls below 0.20 or health reaches full.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 50, strength, false, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, Math.max(0, strength - 1), false, true, true));
        // Haki coat depends on recent damage alone; 7 damage inside the window on 20 max health
        // gives 0.35, which qualifies.
        if (recent >= 0.35F) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 50, instance.isMastered(entity) ? 1 : 0, false, true, true));
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 1200.0;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity self, int keyNumber, int mode) {
        if (!(self instanceof Player player)) return;
        // A true result from spend ends the press before any healing. Past that point, the
        // cooldown is set even if no ally was found.
        if (TroverhaulUniqueSkillSupport.spend(player, 1200.0)) return;
        int affected = 0;
        // affected counts each ally reached plus a successful cleanse, but not the caster's own
        // heal. With no allies and nothing cleansed, no mastery is given.
        for (LivingEntity ally : TroverhaulUniqueSkillSupport.nearbyAllies(player, 24.0)) {
            ally.heal(instance.isMastered(player) ? 10.0F : 6.0F);
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 400, instance.isMastered(player) ? 2 : 1, false, true, true));
            affected++;
        }
        player.heal(instance.isMastered(player) ? 8.0F : 4.0F);
        if (instance.isMastered(player) && cleanseWeakHarmfulEffect(player)) affected++;
        if (affected > 0) TroverhaulUniqueSkillSupport.mastery(instance, player, 12);
        instance.setCoolDown(instance.isMastered(player) ? 45 : 90, mode);
    }

    public static void recordIncomingDamage(LivingEntity entity, float amount) {
        if (entity.level().isClientSide || amount <= 0.0F) return;
        CompoundTag tag = entity.getPersistentData();
        float stored = tag.getFloat(TAG_RECENT_DAMAGE);
        // The tally is capped at max health, and every hit moves the expiry to 160 ticks after the
        // current tickCount, so steady hits keep the window open. For example, 5 stored plus an
        // 8-damage hit on 20 max health stores 13.
        tag.putFloat(TAG_RECENT_DAMAGE, Math.min(entity.getMaxHealth(), stored + amount));
        tag.putInt(TAG_RECENT_DAMAGE_UNTIL, entity.tickCount + 160);
    }

    public static boolean handleLastStand(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target instanceof ServerPlayer player) || player.level().isClientSide()) return false;
        // Only triggers on a hit that would be lethal
        if (event.getAmount() < player.getHealth()) return false;
        // The lethal check counts an amount equal to current health as lethal, so a hit of 6 on 6
        // health passes. From here on, the skill must also be learned, slotted and toggled.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.OVERCOMER.get());
        if (opt.isEmpty()) return false;
        ManasSkillInstance instance = opt.get();
        if (!(instance.getSkill() instanceof OvercomerSkill skill) || !skill.isInSlot(player) || !instance.isToggled()) return false;
        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = player.level().getGameTime();
        // Last stand is ready when the stored time is at or before the current game time; on first
        // use the missing key reads 0.
        if (tag.getLong(TAG_LAST_STAND_READY_AT) > gameTime) return false;
        // Cancelling the event drops the hit entirely. Health is then set to max and
        // invulnerability is raised to at least 160 without shortening a longer value.
        event.setCanceled(true);
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = Math.max(player.invulnerableTime, 160);
        tag.putLong(TAG_LAST_STAND_READY_AT, gameTime + LAST_STAND_COOLDOWN);
        // The instance is flagged as changed after its tag is edited.
        instance.markDirty();
        // All six effects last 600 ticks, and their amplifiers are zero-based, so resistance at 4
        // is level V.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), LAST_STAND_DURATION, 3, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), LAST_STAND_DURATION, 5, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), LAST_STAND_DURATION, 4, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, LAST_STAND_DURATION, 4, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, LAST_STAND_DURATION, 2, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, LAST_STAND_DURATION, 0, false, true, true));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 30);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.overcomer.last_stand").withStyle(ChatFormatting.GOLD));
        // Returns true only when last stand fired and the event was cancelled.
        return true;
    }

    private static float recentDamageRatio(LivingEntity entity) {
        // Expiry is checked lazily when the value is read. Once tickCount reaches the stored
        // deadline, both keys are removed and 0 is returned, which also covers entities never hit.
        CompoundTag tag = entity.getPersistentData();
        if (tag.getInt(TAG_RECENT_DAMAGE_UNTIL) <= entity.tickCount) {
            tag.remove(TAG_RECENT_DAMAGE);
            tag.remove(TAG_RECENT_DAMAGE_UNTIL);
            return 0.0F;
        }
        // Divides by at least 1, which guards against zero max health, and clamps the ratio to 1.
        return Math.min(1.0F, tag.getFloat(TAG_RECENT_DAMAGE) / Math.max(1.0F, entity.getMaxHealth()));
    }

    private static boolean cleanseWeakHarmfulEffect(LivingEntity entity) {
        for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
            Holder<net.minecraft.world.effect.MobEffect> holder = effect.getEffect();
            if (holder.value().getCategory() == MobEffectCategory.HARMFUL && effect.getAmplifier() <= 1) {
                entity.removeEffect(holder);
                return true;
            }
        }
        return false;
    }
}
