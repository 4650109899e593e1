/*
 * Lets a player take temporary control of a weaker creature or player and give it an order. Each
 * press finds a target within 18 blocks and checks that the user's EP can overpower it, then
 * spends magicules. It then applies Mind Control and records the user as temporary owner through
 * the EP capability. For mobs, it also replaces their current orders with the mode's command.
 * Mastery lengthens the control, shortens the cooldown and raises the EP ratio the user can
 * overpower.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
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

public class ResponderSkill extends Skill {
    private static final int MODE_COMMAND = 0;
    private static final int MODE_FOLLOW = 1;
    private static final int MODE_STAY = 2;
    private static final int MODE_STAND_DOWN = 3;

    public ResponderSkill() { super(Skill.SkillType.UNIQUE); }

    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/responder.png"); }

    @Override public MutableComponent getName() { return Component.translatable("troverhaul.skill.responder"); }
    public MutableComponent getSkillDescription() { return Component.translatable("troverhaul.skill.responder.description"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 75000D; }
    public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 4; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FOLLOW -> "follow";
            case MODE_STAY -> "stay";
            case MODE_STAND_DOWN -> "stand_down";
            default -> "command";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_FOLLOW -> Component.translatable("troverhaul.skill.responder.mode.follow");
            case MODE_STAY -> Component.translatable("troverhaul.skill.responder.mode.stay");
            case MODE_STAND_DOWN -> Component.translatable("troverhaul.skill.responder.mode.stand_down");
            default -> Component.translatable("troverhaul.skill.responder.mode.command");
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = 1500D;
        // Each use costs 1500, halved to 750 for stand down.
        return mode == MODE_STAND_DOWN ? cost * 0.5D : cost;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 18D, mode != MODE_COMMAND);
        // Dead targets and protected trial entities are refused before the will check.
        if (target == null || !target.isAlive() || MirrorConvergenceProgress.isProtectedTrialEntity(target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.responder.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The will check runs before spending, so a failed attempt costs nothing.
        if (!canOvercomeWill(player, target, instance)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.responder.too_strong").withStyle(ChatFormatting.RED));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
        // Control lasts 900 ticks when mastered and 400 otherwise.
        int duration = instance.isMastered(player) ? 900 : 400;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.MIND_CONTROL.get(), duration, 0, false, true, true));
        // Only a target that carries the EP capability gets a temporary owner, and the change is
        // synced at once.
        TensuraEPCapability.getFrom(target).ifPresent(cap -> {
            cap.setTemporaryOwner(player.getUUID());
            TensuraEPCapability.sync(target);
        });
        if (target instanceof Mob mob) applyMobCommand(player, mob, mode);
        // The message key ends with the mode id, for example
        // troverhaul.skill.responder.success.stay.
        player.sendSystemMessage(Component.translatable("troverhaul.skill.responder.success." + getModeId(instance, mode), target.getDisplayName()).withStyle(ChatFormatting.AQUA));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 10);
        // The cooldown is set on the mode that was used: 20 ticks when mastered, 45 otherwise.
        instance.setCoolDown(instance.isMastered(player) ? 20 : 45, mode);
    }

    /**
     * Clears the mob's subordinate target, current target and last attacker first, so earlier
     * aggression does not carry into the new order. Command mode then aims the mob at the user's
     * last hurt mob only if that mob is still alive; otherwise the mob is left with no target.
     */
    private static void applyMobCommand(Player player, Mob mob, int mode) {
        SubordinateHelper.removeTarget(mob);
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        switch (mode) {
            case MODE_FOLLOW -> SubordinateHelper.setFollow(mob);
            case MODE_STAY -> SubordinateHelper.setStay(mob);
            case MODE_STAND_DOWN -> SubordinateHelper.setPassive(mob);
            default -> {
                if (player.getLastHurtMob() != null && player.getLastHurtMob().isAlive()) mob.setTarget(player.getLastHurtMob());
            }
        }
    }

    // Target player's extra ultimate skills lower the EP ratio that can be overpowered
    private static boolean canOvercomeWill(Player player, LivingEntity target, ManasSkillInstance instance) {
        // For example, a user with 10000 EP who has not mastered the skill can control a target of
        // up to 5000 EP. Against a player with two more ultimate skills, the multiplier falls to
        // 0.5 - 0.4 = 0.1 and clamps to 0.15, allowing only 1500 EP. A user with more ultimates
        // than the target gets no bonus, because the gap is floored at 0.
        double userEp = TroverhaulUniqueSkillSupport.baseEp(player);
        double targetEp = TroverhaulUniqueSkillSupport.baseEp(target);
        double multiplier = instance.isMastered(player) ? 0.8D : 0.5D;
        if (target instanceof Player targetPlayer) {
            int ultimateGap = Math.max(0, countUltimateSkills(targetPlayer) - countUltimateSkills(player));
            multiplier = Math.max(0.15D, multiplier - ultimateGap * 0.2D);
        }
        return targetEp <= userEp * multiplier;
    }

    /**
     * Counts learned skills whose type is ULTIMATE; a player with no skill storage counts as 0.
     */
    private static int countUltimateSkills(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return 0;
        int count = 0;
        for (ManasSkillInstance skillInstance : storage.getLearnedSkills()) {
            if (skillInstance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) count++;
        }
        return count;
    }
}
