/*
 * Provides a unique skill through which a player buffs their subordinates and pays some of their
 * costs. Its first mode spends the player's magicules to buff every affordable subordinate in
 * range. Its second mode opens the Carnation family screen, or binds a targeted subordinate as
 * family when sneaking. The constructor subscribes this instance to the NeoForge bus and to two
 * skill events. The heal, activation and tick handlers then find a subordinate's owner, check that
 * the owner is in range and has this skill slotted, and move the subordinate's magicule cost onto
 * the owner. Learning the skill requires a lifetime named-subordinates statistic to reach a
 * gamerule threshold.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.compatibility.SentientBeingGamerules;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.registry.TroverhaulStats;
import com.github.syrabex.troverhaul.util.MagiculeRedirectHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

public class SentientBeingSkill extends Skill {
    /**
     * Mode indices follow the order that cycleMode walks for the two modes reported by getModes,
     * and the mode ids and names switch on them.
     */
    private static final int MODE_BOND_BUFF = 0;
    private static final int MODE_FAMILY = 1;

    public SentientBeingSkill() {
        super(SkillType.UNIQUE);
        // Every constructed instance registers its own handlers, and the handlers pass this exact
        // object to storage.getSkill, so they only find owners who hold this same instance's
        // skill.
        NeoForge.EVENT_BUS.register(this);
        SkillEvents.ACTIVATE_SKILL.register(this::onSubordinateSkillActivation);
        SkillEvents.SKILL_PRE_TICK.register(this::onSubordinateSkillTick);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/sentient_being.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 65000D;
    }

    /**
     * The EP argument is ignored, and a Player that is not a ServerPlayer, such as a client-side
     * copy, never meets the requirement.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return entity instanceof ServerPlayer player && hasLifetimeSubordinates(player);
    }

    /// Learns Sentient Being when the player already has enough named subordinates in their lifetime stats.
    public static boolean tryLearnFromLifetimeSubordinates(ServerPlayer player) {
        // Returns false without learning when the threshold is unmet, when the player has no skill
        // storage, or when the skill is already known; otherwise it returns whatever learnSkill
        // reports.
        if (!hasLifetimeSubordinates(player)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null || storage.getSkill(SkillRegistry.SENTIENT_BEING.get()).isPresent()) {
            return false;
        }
        return SkillHelper.learnSkill(player, SkillRegistry.SENTIENT_BEING.get());
    }

    /// Gets the custom lifetime counter for named subordinates of this player.
    public static int lifetimeSubordinateCount(ServerPlayer player) {
        // Reads the vanilla custom-stat entry that this mod registers, so the value is kept with
        // the player's other statistics.
        return player.getStats().getValue(Stats.CUSTOM.get(TroverhaulStats.LIFETIME_NAMED_SUBORDINATES));
    }

    private static boolean hasLifetimeSubordinates(ServerPlayer player) {
        int required = SentientBeingGamerules.lifetimeSubordinatesRequired(player);
        // The comparison is inclusive: with a requirement of 3, a count of exactly 3 qualifies.
        return lifetimeSubordinateCount(player) >= required;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // A reverse cycle steps backwards through the same two modes.
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BOND_BUFF -> "sentient_being.bond_buff";
            case MODE_FAMILY -> "sentient_being.family";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_BOND_BUFF -> Component.translatable("troverhaul.skill.sentient_being.mode.bond_buff");
            case MODE_FAMILY -> Component.translatable("troverhaul.skill.sentient_being.mode.family");
            default -> super.getModeName(instance, curMode);
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.sentient_being");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.sentient_being.description");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The framework charges nothing here; the bond buff mode works out and deducts its own
        // per-subordinate price inside onPressed.
        return 0;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act, so client-side presses do nothing.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (mode == MODE_FAMILY) {
            // A stored Carnation takes precedence: the player is sent to use it for family actions
            // and neither binding nor the screen happens.
            if (CarnationSkill.hasStoredCarnation(player)) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.sentient_being.use_carnation_family").withStyle(ChatFormatting.LIGHT_PURPLE));
                return;
            }
            if (player.isShiftKeyDown()) {
                bindFamilyMember(instance, player);
            } else {
                CarnationSkill.openFamilyManagement(player, instance, OpenFamilyScreenPacket.ScreenMode.SETTINGS);
                player.displayClientMessage(Component.translatable("troverhaul.skill.sentient_being.family_opened"), true);
            }
            return;
        }

        // Searches a box around the player's block position grown by shareRange on every side and
        // keeps only the player's own subordinates, excluding the player.
        List<LivingEntity> subordinates = player.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(player.blockPosition()).inflate(shareRange()),
                candidate -> candidate != player && SubordinateHelper.isSubordinate(player, candidate)
        );
        if (subordinates.isEmpty()) {
            return;
        }

        // Nearest subordinates come first, so when magicules run short the closer ones are paid
        // for first; the loop keeps going, so a cheaper subordinate further away can still fit
        // into what is left.
        subordinates.sort(Comparator.comparingDouble(player::distanceToSqr));
        boolean mastered = instance.isMastered(player);
        int durationTicks = 1200;
        // This is a snapshot of the player's magicules; nothing is deducted inside the loop, and
        // spent only tracks the running total against it.
        double availableMp = TensuraPlayerCapability.getMagicule(player);
        int affected = 0;
        double spent = 0;
        for (LivingEntity target : subordinates) {
            double ep = getEp(target);
            // Subordinates reporting negative EP are skipped and cost nothing.
            if (ep < 0) {
                continue;
            }
            // 100 magicules per started 1000 EP of the subordinate
            double cost = Math.ceil(ep / 1000.0) * 100.0;
            // Worked costs: EP 1000 gives ceil(1.0) times 100, which is 100; EP 2500 gives
            // ceil(2.5) times 100, which is 300; EP 0 gives 0 and is skipped. With 350 available,
            // those first two cost 400 together, so whichever comes second is skipped.
            if (cost <= 0 || availableMp - spent < cost) {
                continue;
            }
            spent += cost;
            applyBondsBuffs(target, durationTicks, mastered);
            affected++;
        }

        // When no subordinate could be afforded, nothing is charged and neither mastery nor
        // cooldown changes.
        if (affected <= 0) {
            return;
        }
        // The total is deducted in one call after the loop; a true result returns before mastery
        // and cooldown are granted.
        if (TroverhaulSkillHelper.outOfMagicule(player, spent)) {
            return;
        }
        TroverhaulSkillMath.addMastery(instance, player, 20);
        instance.setCoolDown(mastered ? 15 : 15, mode);
    }

    /// Applies the subordinate buff package.
    private static void applyBondsBuffs(LivingEntity target, int duration, boolean mastered) {
        int strengthAmp = mastered ? 4 : 1;
        int speedAmp = mastered ? 1 : 0;
        Integer resistanceAmp = mastered ? 0 : null;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), duration, strengthAmp, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, speedAmp, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(), duration, speedAmp, false, true, true));
        if (resistanceAmp != null) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), duration, resistanceAmp, false, true, true));
        }
    }

    /// Binds the targeted subordinate as a Carnation family member.
    private static void bindFamilyMember(ManasSkillInstance instance, ServerPlayer player) {
        // Looks for a target within 12 blocks. Missing targets, non-subordinates and a refused
        // Carnation bind all get the same message and cost no mastery or cooldown.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 12.0, true);
        if (target == null || target == player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.sentient_being.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!SubordinateHelper.isSubordinate(player, target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.sentient_being.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!CarnationSkill.bindFamilyMember(instance, player, target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.sentient_being.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        player.sendSystemMessage(Component.translatable("troverhaul.skill.sentient_being.bound", target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Only a successful bind grants 8 mastery and sets a 20 cooldown on the family mode.
        TroverhaulSkillMath.addMastery(instance, player, 8);
        instance.setCoolDown(20, MODE_FAMILY);
    }

    private static double getEp(LivingEntity entity) {
        // Players report current EP through the player capability; any other entity reports EP
        // through the general EP capability.
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getCurrentEP(player);
        }
        return TensuraEPCapability.getEP(entity);
    }

    /// Checks whether the owner and subordinate are close enough for Sentient Being sharing to matter.
    public static boolean isWithinShareRange(LivingEntity owner, LivingEntity subordinate) {
        // Both entities must be non-null and in the same level, and squared distances are compared
        // so no square root is taken. A range of 10000 becomes a limit of 100000000 squared
        // blocks.
        return owner != null && subordinate != null && owner.level() == subordinate.level()
                && owner.distanceToSqr(subordinate) <= shareRange() * shareRange();
    }

    private static double shareRange() {
        return 10000.0;
    }

    /// Redirects Instant Regeneration cost to the master if the subordinate is carrying it.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRegenerativeHeal(LivingHealEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || event.isCanceled()) {
            return;
        }

        // Already handled this tick by another redirect check - prevent double charging.
        if (MagiculeRedirectHelper.wasStillConsumeHandledThisTick(target)) {
            return;
        }

        // Only heals that happen while Instant Regeneration is on the subordinate are charged; any
        // other heal is left alone.
        MobEffectInstance instantRegen = getTickingInstantRegen(target);
        if (instantRegen == null) {
            return;
        }

        // The owner pays only when they are a server player in range who has this skill slotted
        // and toggled on. Creative-mode subordinate players are skipped.
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(target);
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        if (!isWithinShareRange(player, target)) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        Optional<ManasSkillInstance> opt = storage.getSkill(this);
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = opt.get();
        if (!isInSlot(player)) {
            return;
        }
        if (!instance.isToggled()) {
            return;
        }
        if (target instanceof Player p && p.isCreative()) {
            return;
        }

        double baseHeal = event.getAmount();
        if (baseHeal <= 0) {
            return;
        }

        double costPerHp = getInstantRegenCostPerHp(target, instantRegen);
        if (costPerHp <= 0) {
            return;
        }

        // Example: a 5 HP heal at the base rate of 100 per HP costs the owner 500 magicules.
        double cost = baseHeal * costPerHp;
        if (cost <= 0) {
            return;
        }

        // A player subordinate goes through chargePayerThenCaster with the owner passed first. A
        // non-player subordinate's cost is charged to the owner alone. If the charge reports a
        // shortfall, the heal is cut to zero rather than cancelled.
        boolean outOfMagicules = target instanceof Player targetPlayer
                ? MagiculeRedirectHelper.chargePayerThenCaster(player, targetPlayer, cost)
                : TroverhaulSkillHelper.outOfMagicule(player, cost);
        if (outOfMagicules) {
            event.setAmount(0);
        }
    }

    /// Redirects the initial ACTIVATE_SKILL cost from a subordinate to its master.
    private EventResult onSubordinateSkillActivation(Changeable<ManasSkillInstance> activeSkillRef, LivingEntity living, int keyNumber, int mode) {
        // Only player subordinates on the server are handled; every path returns pass, so
        // activation is never blocked and only its cost is moved.
        if (!(living instanceof Player subordinate) || subordinate.level().isClientSide) {
            return EventResult.pass();
        }

        LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
        if (!(owner instanceof ServerPlayer player)) {
            return EventResult.pass();
        }
        if (!isWithinShareRange(player, subordinate)) {
            return EventResult.pass();
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return EventResult.pass();
        }
        Optional<ManasSkillInstance> opt = storage.getSkill(this);
        if (opt.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance masterInstance = opt.get();
        if (!isInSlot(player)) {
            return EventResult.pass();
        }

        ManasSkillInstance activeInstance = activeSkillRef.get();
        if (activeInstance == null) {
            return EventResult.pass();
        }
        if (!(activeInstance.getSkill() instanceof Skill activeSkill)) {
            return EventResult.pass();
        }

        if (subordinate.isCreative()) {
            return EventResult.pass();
        }

        // A mastered owner shares the cost of any skill; an unmastered owner shares only
        // regeneration skills, and only while this skill is toggled on.
        boolean utilityShare = masterInstance.isMastered(player);
        boolean regenShare = masterInstance.isToggled() && isRegenerationSkill(activeSkill);
        if (!utilityShare && !regenShare) {
            return EventResult.pass();
        }

        // The price comes from the subordinate's own instance and mode, so the owner pays what the
        // subordinate would have paid.
        double cost = activeSkill.getMagiculeCost(subordinate, activeInstance, mode);
        if (cost <= 0) {
            return EventResult.pass();
        }

        MagiculeRedirectHelper.redirectSkillCost(player, subordinate, cost);
        return EventResult.pass();
    }

    /// Redirects ongoing skill tick upkeep from subordinate to master.
    private EventResult onSubordinateSkillTick(ManasSkillInstance activeInstance, LivingEntity entity) {
        // Follows the same gate as activation, but passes no amount, so redirectSkillTick alone
        // decides what upkeep moves to the owner.
        if (!(entity instanceof Player subordinate) || entity.level().isClientSide) {
            return EventResult.pass();
        }

        LivingEntity owner = SubordinateHelper.getSubordinateOwner(subordinate);
        if (!(owner instanceof ServerPlayer master)) {
            return EventResult.pass();
        }
        if (!isWithinShareRange(master, subordinate)) {
            return EventResult.pass();
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(master);
        if (storage == null) {
            return EventResult.pass();
        }
        Optional<ManasSkillInstance> opt = storage.getSkill(this);
        if (opt.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance masterInstance = opt.get();
        if (!isInSlot(master)) {
            return EventResult.pass();
        }

        // Abilities that are not Tensura skills are not redirected.
        if (!(activeInstance.getSkill() instanceof Skill)) {
            return EventResult.pass();
        }

        if (subordinate.isCreative()) {
            return EventResult.pass();
        }

        boolean utilityShare = masterInstance.isMastered(master);
        boolean regenShare = masterInstance.isToggled() && isRegenerationSkill(activeInstance.getSkill());
        if (!utilityShare && !regenShare) {
            return EventResult.pass();
        }

        MagiculeRedirectHelper.redirectSkillTick(master, subordinate);
        return EventResult.pass();
    }

    /// Returns Instant Regeneration only while its duration is active.
    private static MobEffectInstance getTickingInstantRegen(LivingEntity target) {
        // Returns null when the effect is absent or its remaining duration is zero or less.
        MobEffectInstance instantRegen = target.getEffect(TensuraMobEffects.INSTANT_REGENERATION.get());
        if (instantRegen == null) {
            return null;
        }
        return instantRegen.getDuration() > 0 ? instantRegen : null;
    }

    /// Magicule cost per healed HP of Instant Regeneration.
    /// Adjusted for Survivor (amplifier 0 only) and for a mastered Infinite/Ultraspeed Regeneration.
    private static double getInstantRegenCostPerHp(LivingEntity target, MobEffectInstance effect) {
        // The base is 100 per HP. Survivor toggled at amplifier 0 lowers it to 20. A mastered
        // matching regeneration skill then sets it to 60, overriding Survivor: amplifier 0 with
        // Survivor and mastered Ultraspeed gives 60, not 20. Amplifier above 0 checks Infinite
        // Regeneration, and amplifier 0 checks Ultraspeed Regeneration.
        double costPerHp = 100.0;
        if (effect.getAmplifier() == 0 && SkillUtils.isSkillToggled(target, UniqueSkills.SURVIVOR.get())) {
            costPerHp = 20.0;
        }
        ManasSkill regenSkill = effect.getAmplifier() > 0
                ? ExtraSkills.INFINITE_REGENERATION.get()
                : ExtraSkills.ULTRASPEED_REGENERATION.get();
        if (SkillUtils.isSkillMastered(target, regenSkill)) {
            costPerHp = 60.0;
        }
        return costPerHp;
    }

    private static boolean isRegenerationSkill(io.github.manasmods.manascore.skill.api.ManasSkill skill) {
        // Compares by identity against the registered skill objects.
        return skill == CommonSkills.SELF_REGENERATION.get()
                || skill == ExtraSkills.ULTRASPEED_REGENERATION.get()
                || skill == ExtraSkills.INFINITE_REGENERATION.get();
    }
}
