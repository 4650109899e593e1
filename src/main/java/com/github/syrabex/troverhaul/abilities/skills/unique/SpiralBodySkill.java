/*
 * Implements a unique skill with a passive buff and two dash modes. While it ticks on the server,
 * it reapplies Spearhead and Haki Coat every 40 ticks. A press first pays the mode's magicule
 * cost; only if that succeeds does it apply timed buffs, start a spin attack and push the player
 * along their look direction. It then strikes the target in reach with normal and spiritual
 * damage, grants mastery and sets a cooldown. The charged mode raises the cost, durations,
 * amplifiers, push, reach, damage and cooldown, and mastery raises most of these further.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.DamageSourceHelper;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.TensuraDamageSources;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SpiralBodySkill extends Skill {
    private static final int MODE_PIERCE_DASH = 0;
    private static final int MODE_CHARGED_DASH = 1;

    public SpiralBodySkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/spiral_body.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.spiral_body");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.spiral_body.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 85000D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_CHARGED_DASH ? "charged_dash" : "pierce_dash";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return curMode == MODE_CHARGED_DASH
                ? Component.translatable("troverhaul.skill.spiral_body.mode.charged_dash")
                : Component.translatable("troverhaul.skill.spiral_body.mode.pierce_dash");
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Effects last 60 ticks and are renewed every 40, so they overlap by 20 ticks and do not
        // lapse while the skill keeps ticking.
        if (entity.tickCount % 40 != 0) {
            return;
        }
        int amp = instance.isMastered(entity) ? 1 : 0;
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.SPEARHEAD.get(), 60, amp, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 60, 0, false, false, true));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == MODE_CHARGED_DASH
                ? 4200.0
                : 1800.0;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // A true result from spend ends the press before any effect, push, damage, mastery or
        // cooldown.
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) {
            return;
        }

        boolean charged = mode == MODE_CHARGED_DASH;
        // Duration in ticks: charged is 280 mastered or 180 otherwise; pierce is 500 mastered or
        // 300 otherwise, so the cheaper mode buffs for longer.
        int duration = charged
                ? (instance.isMastered(player) ? 280 : 180)
                : (instance.isMastered(player) ? 500 : 300);
        // Spearhead is 3 or 2 for charged and 2 or 1 for pierce, mastered first; Severance Blade
        // is one level lower in each case. Speed and Haki Coat depend only on the mode.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.SPEARHEAD.get(), duration, instance.isMastered(player) ? (charged ? 3 : 2) : (charged ? 2 : 1), false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.SEVERANCE_BLADE.get(), duration, instance.isMastered(player) ? (charged ? 2 : 1) : (charged ? 1 : 0), false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, charged ? 2 : 1, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), duration, charged ? 1 : 0, false, true, true));

        // Only the horizontal parts of the scaled look vector are used; the upward push is fixed
        // at 0.25 charged or 0.15 pierce. Looking level, a mastered charged dash pushes 4.2
        // horizontally.
        Vec3 dash = player.getLookAngle().scale(charged
                ? (instance.isMastered(player) ? 4.2 : 3.2)
                : (instance.isMastered(player) ? 2.2 : 1.5));
        player.startAutoSpinAttack(charged ? 14 : 9, 0.0F, player.getMainHandItem());
        player.push(dash.x, charged ? 0.25D : 0.15D, dash.z);
        // Flags the entity so its changed velocity is sent to the client.
        player.hurtMarked = true;

        // Reach is 9 blocks charged or 6 pierce, and a dead target takes no damage.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, charged ? 9.0 : 6.0, false);
        if (target != null && target.isAlive()) {
            // Spiritual damage is 0.75 of the base when charged and 0.5 otherwise: mastered
            // charged deals 34 plus 25.5, and unmastered pierce deals 12 plus 6.
            float damage = charged
                    ? (instance.isMastered(player) ? 34.0F : 25.0F)
                    : (instance.isMastered(player) ? 18.0F : 12.0F);
            DamageSource source = TensuraDamageSources.soulScatter(player);
            target.hurt(source, damage);
            DamageSourceHelper.directSpiritualHurt(target, player, source, damage * (charged ? 0.75F : 0.5F));
        }

        player.playSound(SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.0F, 1.2F);
        TroverhaulUniqueSkillSupport.mastery(instance, player, charged ? 18 : 10);
        // The cooldown goes on the mode used: charged waits 45 mastered or 75 otherwise, and
        // pierce waits 12 or 25.
        instance.setCoolDown(charged
                ? (instance.isMastered(player) ? 45 : 75)
                : (instance.isMastered(player) ? 12 : 25), mode);
    }
}
