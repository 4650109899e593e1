/*
 * Defines a unique skill that, while slotted, scores nearby allies on each server tick and turns
 * the score into timed buffs, plus a periodic magicule gain for players. Subordinates count 2 and
 * other allies count 1, and counting stops once the score reaches a cap. Higher score tiers add
 * more effects. Mastery raises the cap, the haki coat amplifier and the magicule rate.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Guide — unique passive: passive social/support aura.
 */
public class GuideSkill extends Skill {
    /**
     * Index of the single mode; the mode id and name ignore the index.
     */
    private static final int MODE_GUIDANCE = 0;

    public GuideSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/guide.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.guide");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.guide.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 75_000.0D;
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
        return "guidance";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.guide.mode.guidance");
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!isInSlot(entity)) return;

        int score = 0;
        int subordinates = 0;
        int allies = 0;
        // Counting stops once the score reaches the cap (14 mastered, 9 otherwise). A subordinate
        // can overshoot it by one, for example 8 plus 2 gives 10, so the 10-point tier is
        // reachable without mastery.
        int cap = instance.isMastered(entity) ? 14 : 9;
        for (LivingEntity ally : TroverhaulUniqueSkillSupport.nearbyAllies(entity, 64.0D)) {
            if (SubordinateHelper.isSubordinate(entity, ally)) {
                subordinates++;
                score += 2;
            } else {
                allies++;
                score += 1;
            }
            if (score >= cap) break;
        }

        // With no allies within the 64.0 range, the score stays 0 and no effects are applied.
        if (score <= 0) return;

        // Tiers: a score of 3 gives amp 1, 6 gives 2 and 10 gives 3. Effects clamp this to 2, and
        // strengthen uses amp - 1, so scores 6 to 9 give strengthen 1 and 10 or more give
        // strengthen 2.
        int amp = score >= 10 ? 3 : score >= 6 ? 2 : score >= 3 ? 1 : 0;
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 60, Math.min(2, amp), false, true, true));

        if (score >= 3) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(), 60, Math.min(2, amp), false, true, true));
        }
        if (score >= 6) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 60, Math.min(2, amp - 1), false, true, true));
        }
        if (score >= 10) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 60, instance.isMastered(entity) ? 1 : 0, false, true, true));
        }

        // Every 100 ticks of the entity's age, players gain magicules. For example, a mastered
        // holder with 3 subordinates and 2 allies scores 8 and gains 8*35 + 3*25 + 2*5 = 365. Only
        // allies counted before the cap break add to the gain.
        if (entity instanceof Player player && entity.tickCount % 100 == 0) {
            double current = TensuraPlayerCapability.getMagicule(player);
            double gain = score * (instance.isMastered(player) ? 35.0D : 20.0D) + subordinates * 25.0D + allies * 5.0D;
            TensuraPlayerCapability.setMagicule(player, current + gain);
            TensuraPlayerCapability.sync(player);
            TroverhaulUniqueSkillSupport.mastery(instance, player, 1);
        }
    }
}
