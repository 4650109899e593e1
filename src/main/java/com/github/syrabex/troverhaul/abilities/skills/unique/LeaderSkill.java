/*
 * Implements a four-mode unique skill that commands nearby allies. Each press spends magicules,
 * finds an optional target within 28 blocks, and applies the selected mode's effects and orders to
 * every ally within 48 blocks. The player is then told how many allies were affected, gains
 * mastery and gets a cooldown. Being mastered raises the effect amplifiers and halves the cooldown
 * from 90 to 45 seconds.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class LeaderSkill extends Skill {
    private static final int MODE_RALLY = 0;
    private static final int MODE_DEFEND = 1;
    private static final int MODE_FOCUS = 2;
    private static final int MODE_REGROUP = 3;

    public LeaderSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/leader.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.leader");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.leader.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0;
    }

    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // This count must match the four mode constants, because nextMode cycles over 0 to 3 and
        // any other value falls back to rally.
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DEFEND -> "defend";
            case MODE_FOCUS -> "focus";
            case MODE_REGROUP -> "regroup";
            default -> "rally";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_DEFEND -> Component.translatable("troverhaul.skill.leader.mode.defend");
            case MODE_FOCUS -> Component.translatable("troverhaul.skill.leader.mode.focus");
            case MODE_REGROUP -> Component.translatable("troverhaul.skill.leader.mode.regroup");
            default -> Component.translatable("troverhaul.skill.leader.mode.rally");
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = 3_000.0D;
        // Regroup costs 3000 × 0.75 = 2250 magicules, and every other mode costs 3000.
        return mode == MODE_REGROUP ? cost * 0.75D : cost;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;
        // The cost is computed through getMagiculeCost so regroup's discount applies to the actual
        // spend.
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 28.0D, false);
        int allies = 0;
        for (LivingEntity ally : TroverhaulUniqueSkillSupport.nearbyAllies(player, 48.0D)) {
            applyLeaderCommand(player, ally, target, instance, mode);
            allies++;
        }
        // The translation key comes from the mode id, for example
        // "troverhaul.skill.leader.regroup", with the ally count as its argument.
        player.sendSystemMessage(Component.translatable("troverhaul.skill.leader." + getModeId(instance, mode), allies).withStyle(ChatFormatting.GOLD));
        // At least 5 mastery is granted even when no allies were nearby, and more allies raise the
        // reward above that.
        TroverhaulUniqueSkillSupport.mastery(instance, player, Math.max(5, allies));
        instance.setCoolDown(instance.isMastered(player) ? 45 : 90, mode);
    }

    private static void applyLeaderCommand(Player player, LivingEntity ally, LivingEntity target, ManasSkillInstance instance, int mode) {
        int strengthAmp = instance.isMastered(player) ? 2 : 1;
        int allyAmp = instance.isMastered(player) ? 1 : 0;
        switch (mode) {
            case MODE_DEFEND -> {
                // Durations are in game ticks at 20 per second, so 700 ticks lasts 35 seconds.
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 700, allyAmp, false, true, true));
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 700, allyAmp, false, true, true));
                if (ally instanceof Mob mob) {
                    SubordinateHelper.setProtect(mob);
                    LivingEntity attacker = player.getLastHurtByMob();
                    // Only mobs get orders. They attack the player's last attacker when it still
                    // lives, and otherwise keep their current target.
                    if (attacker != null && attacker.isAlive()) mob.setTarget(attacker);
                }
            }
            case MODE_FOCUS -> {
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 500, strengthAmp, false, true, true));
                // Without a target, Focus only grants Strengthen for 25 seconds and leaves each
                // mob's behavior unchanged.
                if (target != null && ally instanceof Mob mob) {
                    SubordinateHelper.setAggressive(mob);
                    mob.setTarget(target);
                }
            }
            case MODE_REGROUP -> {
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 300, 0, false, true, true));
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 400, allyAmp, false, true, true));
                if (ally instanceof Mob mob) {
                    SubordinateHelper.setFollow(mob);
                    // Clearing the target before moving stops mobs from chasing enemies instead of
                    // returning to the player at 1.25 speed.
                    mob.setTarget(null);
                    mob.getNavigation().moveTo(player, 1.25D);
                }
            }
            // Rally is also the fallback for any unknown mode. It grants 30 seconds of both
            // effects and retargets mobs only when a target was found.
            default -> {
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 600, strengthAmp, false, true, true));
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 600, allyAmp, false, true, true));
                if (target != null && ally instanceof Mob mob) mob.setTarget(target);
            }
        }
    }
}
