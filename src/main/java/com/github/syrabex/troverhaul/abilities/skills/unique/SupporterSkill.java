/*
 * Runs a unique skill with a single toggled aura mode. While it is on and slotted, each server
 * tick gives nearby allies strength, ally-boost and regeneration effects, and every 20 ticks it
 * charges a cost through the support helper. Mastery raises the amplifier, widens the radius,
 * swaps in instant regeneration and halves the cost. The once-per-second charge either switches
 * the aura off or shows the ally count and grants mastery.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SupporterSkill extends Skill {
    private static final int MODE_SUPPORT_AURA = 0;

    public SupporterSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/supporter.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.supporter");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.supporter.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 60000.0;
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
        return "support_aura";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.supporter.mode.support_aura");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server. canTick already requires the toggle, but the toggle is checked
        // again here along with the slot check.
        if (entity.level().isClientSide || !isInSlot(entity) || !instance.isToggled()) {
            return;
        }
        // Amplifier is 1 when mastered and 0 otherwise; the regeneration effect below always uses
        // amplifier 0.
        int amp = instance.isMastered(entity) ? 1 : 0;
        int affected = 0;
        Holder<MobEffect> regeneration = instance.isMastered(entity)
                ? TensuraMobEffects.INSTANT_REGENERATION.get()
                : TensuraMobEffects.SELF_REGENERATION.get();
        // Radius is 40 blocks when mastered and 24 otherwise. Effects last 60 ticks and are
        // reapplied every tick, so they persist on allies while the aura runs and fade about three
        // seconds after it stops or they leave range.
        for (LivingEntity ally : TroverhaulUniqueSkillSupport.nearbyAllies(entity, instance.isMastered(entity) ? 40.0D : 24.0D)) {
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 60, amp, false, true, true));
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 60, amp, false, true, true));
            ally.addEffect(new MobEffectInstance(regeneration, 60, 0, false, true, true));
            affected++;
        }
        // Once every 20 ticks the cost is charged: 7.5 when mastered, 15 otherwise. A true result
        // from spend turns the aura off and marks the instance dirty. Otherwise a player sees this
        // tick's ally count in the action bar and mastery rises by 1.
        if (entity.tickCount % 20 == 0) {
            double cost = instance.isMastered(entity) ? 7.5D : 15.0D;
            if (TroverhaulUniqueSkillSupport.spend(entity, cost)) {
                instance.setToggled(false);
                instance.markDirty();
            } else {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("troverhaul.skill.supporter.aura_count", affected).withStyle(ChatFormatting.AQUA), true);
                }
                TroverhaulUniqueSkillSupport.mastery(instance, entity, 1);
            }
        }
    }
}
