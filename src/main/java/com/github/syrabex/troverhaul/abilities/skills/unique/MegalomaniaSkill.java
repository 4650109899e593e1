/*
 * Defines a unique skill with four modes picked by index: a mirror-world toggle for the caster,
 * trapping or releasing a targeted entity through MirrorWorld, and a default reflect-desire mode
 * that puts illusion, fear, blindness and fragility on the target. onPressed acts only for a
 * server player and branches on the mode. Each branch takes magicules through the support helper
 * before it acts. The three MirrorWorld branches grant mastery and a cooldown only when their call
 * returns true. Mastery raises durations, amplifiers and trap length and shortens some cooldowns,
 * while countUltimateSkills gates the reflect-desire mode.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.registry.ModEffects;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MegalomaniaSkill extends Skill {
    /**
     * Mode indexes 0 to 3 match the count of 4 from getModes; getModeId, getModeName and
     * getMagiculeCost fall back to the reflect-desire values for any index not listed, including
     * out-of-range ones.
     */
    private static final int MODE_REFLECT_DESIRE = 0;
    private static final int MODE_TRAP = 1;
    private static final int MODE_RELEASE = 2;
    private static final int MODE_MIRROR_TRAVEL = 3;

    public MegalomaniaSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/megalomania.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Passes the mode count from getModes to the shared helper, so adding a mode means changing
     * getModes and these constants together.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TRAP -> "trap";
            case MODE_RELEASE -> "release";
            case MODE_MIRROR_TRAVEL -> "mirror_travel";
            default -> "reflect_desire";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_TRAP -> Component.translatable("troverhaul.skill.megalomania.mode.trap");
            case MODE_RELEASE -> Component.translatable("troverhaul.skill.megalomania.mode.release");
            case MODE_MIRROR_TRAVEL -> Component.translatable("troverhaul.skill.mode.mirror_travel");
            default -> Component.translatable("troverhaul.skill.megalomania.mode.reflect_desire");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.megalomania");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.megalomania.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000.0;
    }

    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public double getMagiculeCost(LivingEntity player, ManasSkillInstance instance, int mode) {
        // The reflect-desire branch of onPressed spends a literal 5000.0 instead of calling this
        // method, so that value and this default must be kept equal by hand.
        return switch (mode) {
            case MODE_TRAP -> 12000.0;
            case MODE_RELEASE -> 1500.0;
            case MODE_MIRROR_TRAVEL -> 2500.0;
            default -> 5000.0;
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity self, int keyNumber, int mode) {
        // ServerPlayer is needed because the MirrorWorld calls take one; other living entities and
        // client-side calls do nothing.
        if (!(self instanceof Player player) || !(player instanceof ServerPlayer serverPlayer)) return;
        // Mirror travel needs no target, so it is handled before the target search. Its cost is
        // taken before toggle, so a false result spends magicules but sets no cooldown and gives
        // no mastery.
        if (mode == MODE_MIRROR_TRAVEL) {
            if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
            if (MirrorWorld.toggle(serverPlayer)) {
                TroverhaulUniqueSkillSupport.mastery(instance, player, 5);
                instance.setCoolDown(40, mode);
            }
            return;
        }
        // A null result ends trap, release and reflect desire with a grey message before anything
        // is spent.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 20, false);
        if (target == null) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }

        if (mode == MODE_TRAP) {
            if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
            // The length argument is 1600 when mastered and 900 otherwise. Mastery 24 and a
            // cooldown of 90 (mastered) or 160 apply only when trap returns true.
            if (MirrorWorld.trap(serverPlayer, target, instance.isMastered(player) ? 1600 : 900)) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.trapped", target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE));
                TroverhaulUniqueSkillSupport.mastery(instance, player, 24);
                instance.setCoolDown(instance.isMastered(player) ? 90 : 160, mode);
            }
            return;
        }

        if (mode == MODE_RELEASE) {
            // Release costs 1500 and has a flat cooldown of 20 whatever the mastery.
            if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
            if (MirrorWorld.release(target)) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.released", target.getDisplayName()).withStyle(ChatFormatting.AQUA));
                TroverhaulUniqueSkillSupport.mastery(instance, player, 4);
                instance.setCoolDown(20, mode);
            }
            return;
        }

        // Reflect desire fails against targets holding more ultimate skills than the caster
        if (countUltimateSkills(target) > countUltimateSkills(player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.too_many_ultimates").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Spending comes after the ultimate-skill check, so a refused cast is free. Non-player
        // targets count as zero ultimates, so only a player target can cause the refusal.
        if (TroverhaulUniqueSkillSupport.spend(player, 5000.0)) return;
        // The duration, 600 ticks when mastered and 300 otherwise, is shared by all four effects.
        // Amplifiers are zero-based, so mastered fear at 3 is level IV and fragility at 1 is
        // always level II.
        int duration = instance.isMastered(player) ? 600 : 300;
        target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ILLUSION, duration, instance.isMastered(player) ? 1 : 0, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), duration, instance.isMastered(player) ? 3 : 2, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, duration, 0, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), duration, 1, false, true, true));
        player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.read", target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 12);
        instance.setCoolDown(instance.isMastered(player) ? 40 : 80, mode);
    }

    /**
     * Returns 0 for non-players and when the storage lookup gives null; otherwise it counts
     * learned skills whose Skill type is ULTIMATE. For example, a player with two ultimates and
     * one unique yields 2.
     */
    private int countUltimateSkills(LivingEntity entity) {
        if (!(entity instanceof Player player)) return 0;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return 0;
        int count = 0;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE) count++;
        }
        return count;
    }
}
