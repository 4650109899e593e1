/*
 * Implements an ultimate skill with five modes: an energy drain, a heal-and-cleanse, a soul
 * rebirth, a mutual embrace drain and a held field cast. A key press runs one private handler per
 * mode, except the field mode, which onHeld and onRelease drive. onDamageEntity adds
 * mastery-scaled theft of health, spiritual health and energy to the owner's direct physical hits.
 * Two death hooks record dead subordinates as soul compounds in the skill instance's tag. The
 * rebirth mode sends that list to the client; the public static reviveStoredSoul later rebuilds
 * the chosen soul as a tamed entity, charges magicule and permanent max EP, and removes it from
 * the list.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.item.SubordinateSoulItem;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenAsmodeusRebirthScreenPacket;
import com.github.syrabex.troverhaul.network.OpenAsmodeusRebirthScreenPacket.SoulEntry;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.LustSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.field.DeathBlessingField;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class AsmodeusSkill extends Skill {
    /**
     * Mode indices 0 to 4 must match getModes returning 5; TroverhaulSkillMath.cycleMode wraps
     * between them, and the switches below fall back to drain for any other value.
     */
    private static final int MODE_DRAIN = 0;
    private static final int MODE_INVIGORATE = 1;
    private static final int MODE_REBIRTH = 2;
    private static final int MODE_EMBRACING_DRAIN = 3;
    private static final int MODE_DEATH_BLESSING = 4;
    /**
     * Boolean key in the dead subordinate's persistent data, so the two death hooks that can both
     * fire for one death store its soul only once.
     */
    private static final String TAG_SOUL_DROPPED = "Troverhaul.AsmodeusSoulDropped";
    /**
     * Key of the ListTag of soul compounds kept in this skill instance's own tag, read and
     * rewritten by the stored-soul helpers at the bottom.
     */
    private static final String TAG_STORED_SOULS = "Asmodeus.StoredSouls";
    /**
     * Long stored inside each soul compound: the level game time at capture, which is shown on the
     * rebirth screen.
     */
    private static final String TAG_SOUL_CAPTURED_TICK = "CapturedGameTime";

    public AsmodeusSkill() {
        super(SkillType.ULTIMATE);
        // Registering the instance on the NeoForge bus is what lets onLivingDeath receive
        // LivingDeathEvent for subordinates whose owner is not the entity that triggered
        // onSubordinateDeath.
        NeoForge.EVENT_BUS.register(this);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/asmodeus.png");
    }

    @Override
    public int getModes(ManasSkillInstance i) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(current, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance i, int mode) {
        return switch (mode) {
            case MODE_INVIGORATE -> "invigorate";
            case MODE_REBIRTH -> "rebirth";
            case MODE_EMBRACING_DRAIN -> "embracing_drain";
            case MODE_DEATH_BLESSING -> "death_blessing";
            default -> "drain";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance i, int mode) {
        return switch (mode) {
            case MODE_INVIGORATE -> Component.translatable("troverhaul.skill.asmodeus.mode.invigorate");
            case MODE_REBIRTH -> Component.translatable("troverhaul.skill.asmodeus.mode.rebirth");
            case MODE_EMBRACING_DRAIN -> Component.translatable("troverhaul.skill.asmodeus.mode.embracing_drain");
            case MODE_DEATH_BLESSING -> Component.translatable("troverhaul.skill.asmodeus.mode.death_blessing");
            default -> Component.translatable("troverhaul.skill.asmodeus.mode.drain");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.asmodeus");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.asmodeus.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000.0;
    }

    @Override
    public double getObtainingEpCost() {
        return 5_000_000.0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        // A player with no skill storage can never acquire the skill; the real requirement check
        // lives in UltimateEvolutionProgress.
        return storage != null && UltimateEvolutionProgress.hasAsmodeusRequirements(player, storage, ep);
    }

    @Override
    public int getMaxMastery() {
        return 5_000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Base costs per mode; masteredCost adjusts them by the instance's mastery. Invigorate is
        // 0 here because it charges its own cost per missing health point.
        double cost = switch (mode) {
            case MODE_INVIGORATE -> 0.0;
            case MODE_REBIRTH -> 6_000.0;
            case MODE_EMBRACING_DRAIN -> 900.0;
            case MODE_DEATH_BLESSING -> 10_000.0;
            default -> 250.0;
        };
        return TroverhaulSkillMath.masteredCost(instance, entity, cost);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int sharedCooldownID, int currentMode) {
        // All mode logic changes server state, so the client side does nothing on press.
        if (entity.level().isClientSide()) {
            return;
        }
        switch (currentMode) {
            case MODE_INVIGORATE -> invigorate(instance, entity, currentMode);
            case MODE_REBIRTH -> rebirth(instance, entity, currentMode);
            case MODE_EMBRACING_DRAIN -> embracingDrain(instance, entity, currentMode);
            case MODE_DEATH_BLESSING -> {
                // Death blessing does no work on press; it resets BlessingID to 0 and marks the
                // instance dirty so the held cast that follows starts from that value.
                instance.getOrCreateTag().putInt("BlessingID", 0);
                instance.markDirty();
            }
            default -> drain(instance, entity, currentMode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int currentMode) {
        // Only the death blessing mode is held; returning false for every other mode ends the hold
        // at once.
        if (currentMode != MODE_DEATH_BLESSING || entity.level().isClientSide()) {
            return false;
        }
        int castTicks = deathBlessingCastTicks();
        // Magicule is charged at each 20-tick boundary, including tick 0, so the cast stops as
        // soon as the caster cannot pay for the next second.
        if (heldTicks % 20 == 0 && TroverhaulSkillHelper.outOfMagicule(entity, getMagiculeCost(entity, instance, currentMode))) {
            return false;
        }
        // Mastery grows once per full second held, skipping tick 0 so a tap gives none.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM, TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        // The field is refreshed every held tick, with the current cast length passed along.
        DeathBlessingField.getBlessing(4.5, castTicks, 14.0, entity, instance, this, currentMode);
        if (entity instanceof Player player) {
            // Shows whole seconds held against the cast length, e.g. heldTicks 45 and castTicks
            // 100 give 2 of 5.
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", heldTicks / 20, castTicks / 20)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
        // Once the hold passes the cast length the mode goes on cooldown and false ends the hold;
        // until then true keeps it going.
        if (heldTicks > castTicks) {
            instance.setCoolDown(4, currentMode);
            return false;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int currentMode, int reason) {
        // An early release still gets the cooldown of 4, but only while TickingSkill reports the
        // skill as ticking and no cooldown is already set, so a finished cast is not given a
        // second one.
        if (currentMode == MODE_DEATH_BLESSING && !instance.onCoolDown(currentMode)) {
            if (TickingSkill.isTickingSkill(entity, this, 4)) {
                instance.setCoolDown(4, currentMode);
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every branch returns true, so this hook only changes the amount and side effects and
        // never cancels the damage.
        if (instance.isTemporarySkill()) {
            return true;
        }
        // Only hits dealt directly by the skill owner count: both the causing and the direct
        // entity must be the owner, so projectiles and indirect damage are skipped, as are
        // self-hits and targets with infinite materials.
        if (source.getEntity() != entity || source.getDirectEntity() != entity || target == entity || target.hasInfiniteMaterials()) {
            return true;
        }
        if (!TensuraDamageHelper.isPhysicalAttack(source)) {
            return true;
        }

        double percent = memoryEndPercent(instance);
        if (percent <= 0.0) {
            return true;
        }

        // Bonus is a share of the target's current health, e.g. 40 health at 0.06 adds 2.4 damage
        // and heals the owner 2.4.
        float healthDrain = (float) Math.max(0.0, target.getHealth() * percent);
        if (healthDrain > 0.0f) {
            amount.set(amount.get() + healthDrain);
            entity.heal(healthDrain);
        }
        // The same percent then takes spiritual health, magicule and aura from the target, each
        // through its own helper.
        drainSpiritualHealth(entity, target, percent);
        EnergyHelper.drainEnergy(target, entity, percent, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        EnergyHelper.drainEnergy(target, entity, percent, true, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 8, 0.25, 0.35, 0.25, 0.02);
        }
        instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity entity, LivingEntity subordinate, DamageSource source) {
        // Fake deaths, temporary copies of the skill and player subordinates never leave souls;
        // storing also needs a player owner, because the soul data is tied to a Player.
        if (instance.isTemporarySkill() || isNotActualDeath(source) || subordinate instanceof Player) {
            return;
        }
        if (entity instanceof Player player) {
            storeSubordinateSoul(instance, player, subordinate);
        }
    }

    /**
     * Lowest priority runs after other handlers, so a death that another handler cancelled is seen
     * as cancelled and skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity subordinate = event.getEntity();
        if (subordinate.level().isClientSide() || event.isCanceled() || subordinate instanceof Player) {
            return;
        }
        if (isNotActualDeath(event.getSource())) {
            return;
        }
        UUID ownerId = SubordinateHelper.getSubordinateOwnerUUID(subordinate);
        if (ownerId == null || subordinate.getServer() == null) {
            return;
        }
        // The owner must be online on this server; if getPlayer returns null the soul is not
        // stored.
        ServerPlayer owner = subordinate.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(owner);
        if (storage == null) {
            return;
        }
        // Only an owner who has the skill and can currently interact with it gets the soul;
        // duplicates with onSubordinateDeath are blocked by TAG_SOUL_DROPPED.
        storage.getSkill(SkillRegistry.ASMODEUS.get())
                .filter(skill -> skill.canInteractSkill(owner))
                .ifPresent(skill -> storeSubordinateSoul(skill, owner, subordinate));
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and instances with negative mastery keep Lust; otherwise learning this
        // skill makes the owner forget the unique Lust skill.
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0) {
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage != null) {
            storage.getSkill(UniqueSkills.LUST.get()).ifPresent(storage::forgetSkill);
        }
    }

    private void drain(ManasSkillInstance instance, LivingEntity entity, int currentMode) {
        // With a target within 7 blocks the mode drains that target; with none it falls through to
        // applying the drain effect to the caster.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 7.0, false);
        if (target != null) {
            if (target instanceof Player player && player.getAbilities().invulnerable) {
                return;
            }
            // Immune targets and targets with no EP are skipped before magicule is charged, so a
            // useless cast costs nothing.
            if (EnergyHelper.hasEnergyDrainImmunity(target, entity) || TensuraStorages.getExistenceFrom(target).getEP() <= 0.0) {
                return;
            }
            if (TroverhaulSkillHelper.outOfMagicule(entity, getMagiculeCost(entity, instance, currentMode))) {
                return;
            }
            boolean drained = EnergyHelper.drainEnergy(target, entity, 400.0, false, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            if (instance.isMastered(entity)) {
                // The new drain call is placed before the OR so it always runs even when the first
                // drain already succeeded.
                drained = EnergyHelper.drainEnergy(target, entity, 0.01, true, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL_EXCEED_MAX) || drained;
            }
            // Mastery, swing, cooldown and feedback happen only when at least one drain reported
            // success.
            if (drained) {
                instance.addMasteryPoint(entity);
                entity.swing(InteractionHand.MAIN_HAND, true);
                instance.setCoolDown(1, currentMode);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.ENERGY_DRAIN.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
            }
            return;
        }

        // Without a target, a caster who already has LUST_DRAIN pays nothing and gets no refresh.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN))) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(entity, getMagiculeCost(entity, instance, currentMode))) {
            return;
        }
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(1, currentMode);
        // 300 ticks is 15 seconds; mastery raises the amplifier from 1 to 2.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN),
                300,
                instance.isMastered(entity) ? 2 : 1,
                false,
                false,
                false
        ));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }

    private void invigorate(ManasSkillInstance instance, LivingEntity entity, int currentMode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 7.0, false);
        // Sneaking with a target in 7 blocks heals that target; otherwise the caster heals itself.
        LivingEntity healed = target != null && entity.isShiftKeyDown() ? target : entity;
        Predicate<Holder<MobEffect>> predicate = effect -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
        // Breeding needs a player caster and an adult, not-in-love animal already at full health,
        // so a hurt animal is only healed on one press and can be bred on a later one.
        boolean canBreed = healed instanceof Animal animal
                && entity instanceof Player
                && animal.getHealth() == animal.getMaxHealth()
                && animal.getAge() >= 0
                && !animal.isInLove();
        boolean canCleanse = healed.getActiveEffects().stream().anyMatch(effect -> predicate.test(effect.getEffect()));
        // Cost per missing health point: e.g. 8 missing health costs 400 magicule, or 200 once
        // mastered.
        double cost = instance.isMastered(entity) ? 25.0 : 50.0;
        float lackedHealth = healed.getMaxHealth() - healed.getHealth();
        // Nothing to heal, cleanse or breed means no cost and no cooldown.
        if (!canBreed && !canCleanse && lackedHealth <= 0.0f) {
            return;
        }
        // Magicule is charged only when healing is needed; cleansing and breeding alone are free.
        if (lackedHealth > 0.0f && TroverhaulSkillHelper.outOfMagicule(entity, lackedHealth * cost)) {
            return;
        }
        // Removes every active effect not tagged as a skill effect; its result starts the success
        // flag, which healing and breeding can also set.
        boolean success = TensuraMobEffect.removePredicateEffect(healed, predicate, 0.0);
        if (lackedHealth > 0.0f) {
            healed.heal(lackedHealth);
            success = true;
        }
        // The instanceof checks repeat only to bind animal and player for the calls below;
        // canBreed already proved them.
        if (canBreed && healed instanceof Animal animal && entity instanceof Player player) {
            animal.setAge(0);
            animal.setInLove(player);
            success = true;
        }
        if (success) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(instance.isMastered(entity) ? 2 : 4, currentMode);
            entity.swing(InteractionHand.MAIN_HAND, true);
            TensuraParticleHelper.addServerParticlesAroundSelf(healed, ParticleTypes.COMPOSTER, 1.0);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_HEAL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        }
    }

    private void rebirth(ManasSkillInstance instance, LivingEntity entity, int currentMode) {
        // Only server players can open the screen, and the rebirth cooldown is checked here as
        // well as at revive time.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(currentMode)) {
            return;
        }
        openRebirthScreen(player, instance);
    }

    private void embracingDrain(ManasSkillInstance instance, LivingEntity entity, int currentMode) {
        // The caster cannot start a new embrace while its own LUST_EMBRACEMENT is active.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT))) {
            entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
            return;
        }
        // Reach is the caster's entity interaction range plus 2 blocks.
        double distance = entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + 2.0;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, distance, false);
        if (target == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // A target already embraced or with infinite materials is refused before magicule is
        // charged.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT)) || target.hasInfiniteMaterials()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(entity, getMagiculeCost(entity, instance, currentMode))) {
            return;
        }

        // Target and caster get the same LUST_EMBRACEMENT for 160 ticks, 8 seconds, at amplifier
        // 1, or 2 once mastered.
        int embrace = instance.isMastered(entity) ? 2 : 1;
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT),
                160,
                embrace,
                false,
                false,
                false
        ), entity, this, currentMode);
        TensuraMobEffect.addEffect(entity, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT),
                160,
                embrace,
                false,
                false,
                false
        ), entity, this, currentMode);
        // Unlike drain mode, the drain results are not checked: mastery and the cooldown of 3
        // apply after any paid cast.
        EnergyHelper.drainEnergy(target, entity, 400.0, false, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        if (instance.isMastered(entity)) {
            EnergyHelper.drainEnergy(target, entity, 0.01, true, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(3, currentMode);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }

    private static void restoreRebornExistence(Player player, LivingEntity revived) {
        IExistence existence = TensuraStorages.getExistenceFrom(revived);
        UUID ownerId = player.getUUID();
        // The reborn entity belongs permanently to the reviving player, with temporary owner and
        // summoner cleared, and counts as a summoned spawn.
        existence.setPermanentOwner(ownerId);
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);
        existence.setSpawnType(MobSpawnType.MOB_SUMMONED);
        // Spiritual health, magicule and aura each start at half of their maximum, spiritual
        // health at least 1, matching the half health set by the caller.
        existence.setSpiritualHealth(Math.max(1.0, revived.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.5));
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(revived), EnergyHelper.getMaxMagicule(revived) * 0.5));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(revived), EnergyHelper.getMaxAura(revived) * 0.5));
        existence.markDirty();
    }

    private static void drainSpiritualHealth(LivingEntity entity, LivingEntity target, double percent) {
        // Immune targets lose no spiritual health, though the health bonus in onDamageEntity has
        // already applied.
        if (EnergyHelper.hasEnergyDrainImmunity(target, entity)) {
            return;
        }
        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);
        // Moves a share of the target's current spiritual health to the owner, e.g. 500 at 0.1
        // moves 50; the target stops at 0, and any gain above the owner's max spiritual health
        // attribute is lost.
        double drain = targetExistence.getSpiritualHealth() * percent;
        if (drain <= 0.0) {
            return;
        }
        targetExistence.setSpiritualHealth(Math.max(0.0, targetExistence.getSpiritualHealth() - drain));
        targetExistence.markDirty();
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(entity);
        double max = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        ownerExistence.setSpiritualHealth(Math.min(max, ownerExistence.getSpiritualHealth() + drain));
        ownerExistence.markDirty();
        // Marks the target as hurt by the owner after the spiritual drain.
        TensuraDamageHelper.markHurt(target, entity);
    }

    // Scales from 2% at no mastery to 10% at full mastery.
    private static double memoryEndPercent(ManasSkillInstance instance) {
        // Mastery is clamped to 0..1 of max, with max floored at 1 to avoid dividing by zero; e.g.
        // 2500 of 5000 gives 0.02 + 0.04 = 0.06.
        double ratio = Math.max(0.0, Math.min(1.0, instance.getMastery() / Math.max(1.0, instance.getMaxMastery())));
        return 0.02 + 0.08 * ratio;
    }

    private static boolean isNotActualDeath(DamageSource source) {
        // Only Tensura damage sources can flag a death as not actual; any other source counts as a
        // real death.
        return source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$isNotActualDeath();
    }

    private static int deathBlessingCastTicks() {
        // Uses Lust's configured bless time, with 100 ticks as the lower bound.
        return Math.max(100, LustSkill.CONFIG.blessTime);
    }

    private static void storeSubordinateSoul(ManasSkillInstance instance, Player player, LivingEntity subordinate) {
        if (instance.isTemporarySkill() || !(subordinate.level() instanceof ServerLevel)) {
            return;
        }
        // The flag is set only after a soul is stored, so a second hook for the same death returns
        // here.
        if (subordinate.getPersistentData().getBoolean(TAG_SOUL_DROPPED)) {
            return;
        }
        CompoundTag soul = SubordinateSoulItem.createSoulData(subordinate, player);
        // The capture time is added on top of the data built by
        // SubordinateSoulItem.createSoulData.
        soul.putLong(TAG_SOUL_CAPTURED_TICK, subordinate.level().getGameTime());
        addStoredSoul(instance, soul);
        subordinate.getPersistentData().putBoolean(TAG_SOUL_DROPPED, true);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.soul_stored", subordinate.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public static void reviveStoredSoul(ServerPlayer player, int index) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        storage.getSkill(SkillRegistry.ASMODEUS.get())
                .filter(skill -> skill.canInteractSkill(player))
                .ifPresent(skill -> {
                    // Revives only when the player has the skill, can interact with it, and has it
                    // in a slot per isInSlot; any other case does nothing and sends no message.
                    if (skill.getSkill() instanceof AsmodeusSkill asmodeus && asmodeus.isInSlot(player)) {
                        asmodeus.reviveStoredSoul(skill, player, index);
                    }
                });
    }

    private static void openRebirthScreen(ServerPlayer player, ManasSkillInstance instance) {
        List<SoulEntry> entries = storedSoulEntries(instance);
        // With no stored souls no packet is sent; the player only gets a message.
        if (entries.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.no_souls").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Each SoulEntry carries its list position, which comes back as index in reviveStoredSoul.
        ModNetwork.sendTo(new OpenAsmodeusRebirthScreenPacket(entries), player);
    }

    private void reviveStoredSoul(ManasSkillInstance instance, ServerPlayer player, int index) {
        // Checked again here because the request from the screen can arrive after another revive
        // started the cooldown.
        if (instance.onCoolDown(MODE_REBIRTH)) {
            return;
        }
        ListTag souls = instance.getOrCreateTag().getList(TAG_STORED_SOULS, Tag.TAG_COMPOUND);
        // The index is a position in the current list; out of range means the list changed since
        // the screen was built.
        if (index < 0 || index >= souls.size()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.rebirth_missing")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Working on a copy leaves the stored entry unchanged when any later step returns early.
        CompoundTag soul = souls.getCompound(index).copy();
        if (!SubordinateSoulItem.isOwner(soul, player.getUUID())) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.wrong_owner")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The soul's recorded EP, floored at 0, is the permanent max EP the player must give up.
        double maxEpCost = Math.max(0.0, SubordinateSoulItem.entityEp(soul));
        if (!canAffordRebirthMaxEp(player, maxEpCost)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.rebirth_lacks_max_ep", Math.round(maxEpCost))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        ServerLevel level = player.serverLevel();
        // The entity is built before any cost is charged, so a soul that cannot be rebuilt costs
        // nothing.
        Entity created = SubordinateSoulItem.createEntity(soul, level);
        if (!(created instanceof LivingEntity revived)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.rebirth_failed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(player, getMagiculeCost(player, instance, MODE_REBIRTH))) {
            return;
        }
        // Re-checks with base magicule plus base aura, which consumeRebirthMaxEp splits;
        // canAffordRebirthMaxEp used the base max EP.
        if (!consumeRebirthMaxEp(player, maxEpCost)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.rebirth_lacks_max_ep", Math.round(maxEpCost))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        int clearedInventory = SubordinateSoulItem.clearRestoredInventory(revived);
        Vec3 look = player.getLookAngle();
        // Places the entity 2 blocks ahead along the horizontal look direction, at the player's
        // height and rotation.
        revived.moveTo(
                player.getX() + look.x * 2.0,
                player.getY(),
                player.getZ() + look.z * 2.0,
                player.getYRot(),
                player.getXRot()
        );
        // Clearing fall distance and motion keeps the entity from taking stored fall damage or
        // carrying old momentum.
        revived.fallDistance = 0.0f;
        revived.setDeltaMovement(0.0, 0.0, 0.0);
        // Health starts at half of max, never below 1.
        revived.setHealth(Math.max(1.0f, (float) (revived.getMaxHealth() * 0.5)));
        restoreRebornExistence(player, revived);
        if (revived instanceof Mob mob) {
            // Persistence keeps the mob from despawning, and its old attack target is cleared.
            mob.setPersistenceRequired();
            SubordinateHelper.removeTarget(mob);
        }
        // Subordinates are tamed to the player and set free-standing, neither wandering nor
        // sitting.
        if (revived instanceof ISubordinate subordinate) {
            subordinate.tame(player);
            subordinate.setWandering(false);
            subordinate.setOrderedToSit(false);
            subordinate.setInSittingPose(false);
        }
        level.addFreshEntityWithPassengers(revived);
        // The soul is removed only after the entity is in the world; later entries shift down one
        // position.
        removeStoredSoul(instance, index);
        Troverhaul.LOGGER.info("Asmodeus rebirth completed owner={} soulIndex={} costMaxEp={} restoredUuid={} entityType={} clearedInventorySlots={}",
                player.getUUID(), index, Math.round(maxEpCost), revived.getUUID(), SubordinateSoulItem.entityType(soul), clearedInventory);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.asmodeus.reborn", revived.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(revived, ParticleTypes.SOUL_FIRE_FLAME, 1.5);
        // A successful rebirth gives 20 mastery and a cooldown of 60 on the rebirth mode.
        TroverhaulSkillMath.addMastery(instance, player, 20);
        instance.setCoolDown(60, MODE_REBIRTH);
    }

    private static boolean canAffordRebirthMaxEp(Player player, double cost) {
        // Zero cost and players with instabuild always pass; others need base max EP of at least
        // the cost.
        return cost <= 0.0 || player.getAbilities().instabuild || EnergyHelper.getBaseMaxEP(player) >= cost;
    }

    // Splits the cost between max magicule and max aura in proportion to their base values.
    private static boolean consumeRebirthMaxEp(Player player, double cost) {
        // Instabuild players and zero cost pay nothing and always succeed.
        if (cost <= 0.0 || player.getAbilities().instabuild) {
            return true;
        }
        double baseMagicule = Math.max(0.0, EnergyHelper.getBaseMaxMagicule(player));
        double baseAura = Math.max(0.0, EnergyHelper.getBaseMaxAura(player));
        double baseEp = baseMagicule + baseAura;
        if (baseEp < cost) {
            return false;
        }
        // Worked example: base magicule 3000, base aura 1000, cost 2000 gives magiculeCost 1500
        // and auraCost 500, leaving max magicule 1500 and max aura 500.
        double magiculeCost = baseEp <= 0.0 ? cost * 0.5 : cost * (baseMagicule / baseEp);
        double auraCost = cost - magiculeCost;
        EnergyHelper.setMaxMagicule(player, Math.max(0.0, baseMagicule - magiculeCost));
        EnergyHelper.setMaxAura(player, Math.max(0.0, baseAura - auraCost));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Current magicule, aura and EP are clamped to the lowered maximums so none of them
        // exceeds its new cap.
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(player)));
        existence.setEP(Math.min(existence.getEP(), EnergyHelper.getMaxEP(player)));
        existence.markDirty();
        return true;
    }

    private static List<SoulEntry> storedSoulEntries(ManasSkillInstance instance) {
        ListTag souls = instance.getOrCreateTag().getList(TAG_STORED_SOULS, Tag.TAG_COMPOUND);
        List<SoulEntry> entries = new ArrayList<>();
        for (int i = 0; i < souls.size(); i++) {
            CompoundTag soul = souls.getCompound(i);
            String typeId = SubordinateSoulItem.entityType(soul);
            String name = SubordinateSoulItem.entityName(soul);
            // Display name falls back to the entity type id, then to a fixed label when both are
            // blank.
            if (name.isBlank()) {
                name = typeId.isBlank() ? "Unknown Subordinate" : typeId;
            }
            // Souls without a capture tick report 0.
            long capturedTick = soul.contains(TAG_SOUL_CAPTURED_TICK, Tag.TAG_LONG)
                    ? soul.getLong(TAG_SOUL_CAPTURED_TICK)
                    : 0L;
            // The list position i becomes the entry index used later to revive that soul.
            entries.add(new SoulEntry(i, name, typeId, Math.round(SubordinateSoulItem.entityEp(soul)), capturedTick));
        }
        return entries;
    }

    // Keeps at most the 31 most recent souls before appending the new one.
    private static void addStoredSoul(ManasSkillInstance instance, CompoundTag soul) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag oldSouls = root.getList(TAG_STORED_SOULS, Tag.TAG_COMPOUND);
        ListTag newSouls = new ListTag();
        // Worked example: with 31 stored, start is 0 and the list grows to 32; with 32 stored,
        // start is 1, the oldest is dropped and the size stays 32.
        int keptBeforeNew = Math.max(0, 31);
        int start = Math.max(0, oldSouls.size() - keptBeforeNew);
        for (int i = start; i < oldSouls.size(); i++) {
            newSouls.add(oldSouls.getCompound(i).copy());
        }
        // Entries are copied, so later changes to the caller's tag or the old list do not affect
        // the stored souls.
        newSouls.add(soul.copy());
        root.put(TAG_STORED_SOULS, newSouls);
        instance.markDirty();
    }

    private static void removeStoredSoul(ManasSkillInstance instance, int removedIndex) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag oldSouls = root.getList(TAG_STORED_SOULS, Tag.TAG_COMPOUND);
        ListTag newSouls = new ListTag();
        for (int i = 0; i < oldSouls.size(); i++) {
            // The list is rebuilt without the removed position; an out-of-range index copies every
            // entry unchanged.
            if (i != removedIndex) {
                newSouls.add(oldSouls.getCompound(i).copy());
            }
        }
        root.put(TAG_STORED_SOULS, newSouls);
        instance.markDirty();
    }
}
