/*
 * Implements a unique skill with two pressable modes and a toggle. The appraisal mode switches the
 * player's analysis level and distance on or off. The countermeasure mode strips beneficial
 * effects from a targeted entity and applies effects to it. Each tick, a player who can analyse
 * gains mastery by keeping an entity or block in view, and now and then loses harmful effects.
 * Toggling adds speed modifiers and calls ThoughtAccelerationSkill. While toggled and mastered, a
 * repeating shield clears harmful effects from the user and removes two effects from nearby
 * non-allied entities. Per-instance tick state is kept in the skill's NBT tag under the TAG_ keys.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

public class AnalystSkill extends Skill {

    /**
     * Fixed UUIDs let a modifier added on toggle-on be found and removed again on toggle-off or
     * before re-adding, whatever the mastery was at the time.
     */
    private static final UUID THOUGHT_ACCELERATION = UUID.fromString("fbfb00f7-9458-4f18-8c45-c42175a6647c");
    private static final UUID TOGGLE_ATTACK_SPEED = UUID.fromString("1f6d6f6c-5d3b-4c2f-9c3a-9b1f1d7b7c10");
    private static final UUID TOGGLE_MOVE_SPEED = UUID.fromString("24af2e9d-1f8a-4d89-87f1-2219e1fb5a33");

    /**
     * Modes are numbered from 1, and nextMode cycles only between these two values.
     */
    private static final int MODE_APPRAISAL = 1;
    private static final int MODE_COUNTERMEASURE = 2;

    private static final String TAG_ACTIVATED_TIMES = "AnalystActivatedTimes";
    private static final String TAG_SCAN_SUCCESS = "AnalystScanTicks";
    private static final String TAG_PASSIVE_COOLDOWN = "AnalystPassiveCooldown";
    private static final String TAG_LAW_COOLDOWN = "AnalystLawCooldown";

    public AnalystSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/analyst.png");
    }

    @Override
    public double learningCost() {
        return 2000;
    }

    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.m_237113_("Know everything, cleanse yourself, and break their buffs");
    }

    @Override
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // The bonus skill and advancement are given only to server-side players, for permanent
        // learns whose mastery is not negative.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof ServerPlayer serverPlayer) {
            TensuraAdvancementsHelper.grant(serverPlayer, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
            ManasSkill chant = ExtraSkills.CHANT_ANNULMENT.get();
            SkillUtils.learnSkill(entity, chant);
        }
    }

    @Override
    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, true);
        applyToggleBuffs(instance, entity, true);
    }

    @Override
    public void onToggleOff(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCELERATION, false);
        applyToggleBuffs(instance, entity, false);
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(@NotNull LivingEntity entity, @NotNull TensuraSkillInstance instance, boolean reverse) {
        // Wraps both ways with two modes: forward from 2 gives 1, otherwise mode+1; reverse from 1
        // gives 2, otherwise mode-1.
        if (reverse) {
            return instance.getMode() == MODE_APPRAISAL ? MODE_COUNTERMEASURE : instance.getMode() - 1;
        }
        return instance.getMode() == MODE_COUNTERMEASURE ? MODE_APPRAISAL : instance.getMode() + 1;
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case MODE_APPRAISAL -> Component.m_237115_("troverhaul.skill.analyst.mode.appraisal");
            case MODE_COUNTERMEASURE -> Component.m_237115_("troverhaul.skill.analyst.mode.countermeasure");
            default -> Component.m_237119_();
        };
    }

    @Override
    public double magiculeCost(@NotNull LivingEntity entity, @NotNull ManasSkillInstance instance) {
        // The cost is chosen by the current mode, so purgeMinorDebuffs pays a different share
        // depending on which mode is selected when it runs.
        return switch (instance.getMode()) {
            case MODE_APPRAISAL -> 200;
            case MODE_COUNTERMEASURE -> 500;
            default -> 0;
        };
    }

    @Override
    public boolean canTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Ticking is limited to players, and happens if the skill is mastered, toggled, or the
        // player's analysis level is above zero, so turning appraisal on makes onTick run even
        // while untoggled.
        if (entity instanceof Player player)
            return instance.isMastered(entity)
                    || instance.isToggled()
                    || TensuraSkillCapability.getAnalysisLevel(player) > 0;
        else
            return false;
    }

    @Override
    public void onPressed(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        switch (instance.getMode()) {
            case MODE_APPRAISAL -> handleAnalyticalAppraisal(instance, entity);
            case MODE_COUNTERMEASURE -> handleCountermeasure(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (entity instanceof Player player) {
            int level = TensuraSkillCapability.getAnalysisLevel(player);
            int distance = TensuraSkillCapability.getAnalysisDistance(player);
            // A distance below 5 disables scanning even with a positive level; scanTicks is then
            // stored back unchanged.
            boolean canScan = level > 0 && distance >= 5;
            CompoundTag tag = instance.getOrCreateTag();
            int activated = tag.m_128451_(TAG_ACTIVATED_TIMES);
            int scanTicks = tag.m_128451_(TAG_SCAN_SUCCESS);
            if(canScan){
                // A scan succeeds when the player looks at an entity or a block within reach
                double reach = Math.min(distance, instance.isMastered(entity) ? 48.0 : 32.0);
                boolean sawEntity = SkillHelper.getTargetingEntity(entity, (float) reach, false, true) != null;
                BlockHitResult blockHit = SkillHelper.getPlayerPOVHitResult(
                        player.f_19853_,
                        player,
                        ClipContext.Fluid.NONE,
                        ClipContext.Block.OUTLINE,
                        reach
                );
                boolean sawBlock = blockHit != null && blockHit.m_6662_() != HitResult.Type.MISS;
                boolean success = sawEntity || sawBlock;
                if (success) {
                    scanTicks++;
                    // With one success per tick, mastery rises once every 4 successful ticks and
                    // harmful effects are purged once every 40. A miss decrements the counter,
                    // which delays both thresholds.
                    if (scanTicks % 4 == 0) {
                        addMasteryPoint(instance, entity);
                    }
                    if (scanTicks % 40 == 0) {
                        purgeMinorDebuffs(player, instance);
                    }
                }else{
                    // Clamped so repeated misses never drive the counter below zero.
                    scanTicks = Math.max(0, scanTicks - 1);
                }
            }
            tag.m_128405_(TAG_SCAN_SUCCESS, scanTicks);
            tag.m_128405_(TAG_ACTIVATED_TIMES, activated + 1);
            if (instance.isToggled() && instance.isMastered(entity)) {
                // Reapply the shield every 20 ticks while toggled and mastered
                int lawCd = Math.max(0, tag.m_128451_(TAG_LAW_COOLDOWN) - 1);
                if (lawCd == 0) {
                    applyLawNullificationShield(entity);
                    // The reset to 20 is shorter than the 40-tick effect duration, so the shield's
                    // effects are renewed before they run out.
                    lawCd = 20;
                }
                tag.m_128405_(TAG_LAW_COOLDOWN, lawCd);
            }
        }
    }
    private void handleAnalyticalAppraisal(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            TensuraSkillCapability.getFrom(player).ifPresent(cap -> {
                // Acts as an on/off switch. The current state counts as on only when level is
                // exactly 20 and distance at least 40.
                boolean enabled = cap.getAnalysisLevel() == 20 && cap.getAnalysisDistance() >= 40;
                if (enabled) {
                    // Turning off zeroes only the level; distance stays at 40, but canScan in
                    // onTick is false because the level is 0.
                    cap.setAnalysisLevel(0);
                    TensuraSkillCapability.sync(player);
                    player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.05f);
                } else {
                    cap.setAnalysisLevel(20);
                    cap.setAnalysisDistance(40);
                    // Syncing after changing the capability is needed so the new values reach the
                    // client; mastery is awarded only on turning on.
                    TensuraSkillCapability.sync(player);
                    player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.05f);
                    addMasteryPoint(instance, entity);
                }
            });
        }
    }

    private void handleCountermeasure(ManasSkillInstance instance, LivingEntity entity) {
        // If nothing is targeted within 12 blocks, the action-bar message is shown and no magicule
        // check, cooldown or swing happens.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 12.0, false);
        if (target == null) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("troverhaul.skill.analyst.no_target")
                        .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            }
            return;
        }
        // Only reached in countermeasure mode, so the check uses the 500 cost; a failed check also
        // skips the cooldown.
        if (SkillHelper.outOfMagicule(entity, magiculeCost(entity, instance))) return;
        boolean isMastered=instance.isMastered(entity);
        // Mastery lowers the removal cost, e.g. 500 * 0.65 = 325, against the full 500 unmastered.
        double removeCost = magiculeCost(entity, instance) * (isMastered ? 0.65 : 1.0);
        var beneficial = (java.util.function.Predicate<MobEffect>) effect -> effect.m_19483_() == MobEffectCategory.BENEFICIAL;
        boolean stripped = SkillHelper.removePredicateEffect(target, beneficial, removeCost);
        // These three effects are applied whether or not anything was stripped; mastery lengthens
        // two of them and raises the amplifier of the first.
        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19613_, isMastered?260:160, isMastered?1:0));

        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, isMastered?200:140, 0));
        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19619_, 120, 0));
        if (stripped) {
            // A successful strip is worth ten mastery points, given by calling addMasteryPoint ten
            // times.
            for (int i = 0; i < 10; i++) {
                addMasteryPoint(instance, entity);
            }
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("troverhaul.skill.analyst.counter.success", target.m_5446_())
                        .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
            }
        } else {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("troverhaul.skill.analyst.counter.fail", target.m_5446_())
                        .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            }
        }
        // The cooldown and swing are applied after both success and failure, but only when a
        // target was found and magicule was sufficient.
        instance.setCoolDown(isMastered?8:14);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
    }
    private void purgeMinorDebuffs(Player player, ManasSkillInstance instance) {
        var harmful = (java.util.function.Predicate<MobEffect>) effect -> effect.m_19483_() == MobEffectCategory.HARMFUL;
        // The cost is a fifth of the current mode's cost: 40 in appraisal mode, 100 in
        // countermeasure.
        SkillHelper.removePredicateEffect(player, harmful, magiculeCost(player, instance) * 0.2);
    }

    private void applyToggleBuffs(ManasSkillInstance instance, LivingEntity entity, boolean enable) {
        if (entity instanceof Player player) {
            // Mastery is read when the modifiers are added; removal by UUID does not depend on it.
            double attackMult = instance.isMastered(entity) ? 0.5 : 0.2;
            double moveMult = instance.isMastered(entity) ? 0.4 : 0.2;
            AttributeInstance atk = player.m_21051_(Attributes.f_22283_);
            AttributeInstance move = player.m_21051_(Attributes.f_22279_);
            if (atk != null) {
                // The existing modifier is always removed first, so toggle-off only clears it and
                // toggle-on never leaves two copies.
                atk.m_22120_(TOGGLE_ATTACK_SPEED);
                if (enable) {
                    // MULTIPLY_TOTAL scales the final value by 1 + amount, e.g. 0.5 gives 1.5
                    // times the attribute.
                    atk.m_22118_(new AttributeModifier(TOGGLE_ATTACK_SPEED, "Analyst toggle attack speed", attackMult, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
            if (move != null) {
                move.m_22120_(TOGGLE_MOVE_SPEED);
                if (enable) {
                    move.m_22118_(new AttributeModifier(TOGGLE_MOVE_SPEED, "Analyst toggle move speed", moveMult, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    private void applyLawNullificationShield(LivingEntity entity) {
        // Clears harmful effects from the user at a fixed cost of 100, separate from the mode's
        // magicule cost.
        SkillHelper.removePredicateEffect(entity, 
            eff -> eff.m_19483_() == MobEffectCategory.HARMFUL, 
            100.0);

        // The flags make these effects non-ambient with hidden particles but a visible icon; 40
        // ticks outlasts the 20-tick reapply interval.
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19606_, 40, 1, false, false, true));
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19607_, 40, 0, false, false, true));

        double radius = 8.0;
        // Searches a box grown by 8 blocks on every side of the user's bounding box, skipping the
        // user, dead entities and anything the user counts as an ally.
        entity.f_19853_.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(radius),
                other -> other.m_6084_() && other != entity && !entity.m_7307_(other))
            .forEach(other -> {
                // Nearby non-allies lose the same two effects the shield gives the user.
                other.m_21195_(net.minecraft.world.effect.MobEffects.f_19606_);
                other.m_21195_(net.minecraft.world.effect.MobEffects.f_19607_);
            });
    }
}
