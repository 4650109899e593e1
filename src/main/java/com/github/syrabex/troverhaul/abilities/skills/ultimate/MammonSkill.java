/*
 * Implements a four-mode ultimate skill whose modes tame a target, buff or strike with attack
 * power, kill a target after a channel, and take a skill from a target; a separate death listener
 * grants energy from kills. Domination, Death Wish and Repossession share one pattern: the press
 * stores a target UUID and a zeroed seconds counter in the skill instance tag, each hold tick
 * advances the counter every 20 ticks and resolves at a threshold, and release or completion
 * clears those keys. Flare buffs live on the buffed entity instead, as an attack-damage modifier
 * named after the owner's UUID plus the owner's UUID in its persistent data. The incoming-damage
 * listener and validateFlareBuff read that pair back to charge upkeep or drop the buff.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class MammonSkill extends Skill {
    /**
     * Mode indices used by every switch below; getModes reports 4, so 0 to 3 are valid, and each
     * switch's default branch treats any other value as Domination.
     */
    private static final int MODE_DOMINATION = 0;
    private static final int MODE_FLARE = 1;
    private static final int MODE_DEATH_WISH = 2;
    private static final int MODE_REPOSSESSION = 3;

    /**
     * Fixed attack-damage modifier id that is removed whenever a flare buff is applied, removed or
     * validated, and when the skill is forgotten.
     */
    private static final ResourceLocation MAMMON = ResourceLocation.fromNamespaceAndPath("troverhaul", "mammon");
    private static final ResourceKey<DamageType> MAMMON_FLARE_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("troverhaul", "mammon_flare"));

    /**
     * Keys in the skill instance tag that hold in-progress channel state; clearDomination,
     * clearDeathWish and clearRepossession remove each group as a unit.
     */
    private static final String TAG_DOMINATION_TARGET = "Mammon.DominationTarget";
    private static final String TAG_DOMINATION_SECONDS = "Mammon.DominationSeconds";
    private static final String TAG_DOMINATION_DESIRE = "Mammon.DominationDesire";

    private static final String TAG_DEATH_TARGET = "Mammon.DeathTarget";
    private static final String TAG_DEATH_SECONDS = "Mammon.DeathSeconds";

    private static final String TAG_REPOSSESSION_TARGET = "Mammon.RepossessionTarget";
    private static final String TAG_REPOSSESSION_SECONDS = "Mammon.RepossessionSeconds";
    private static final String TAG_REPOSSESSION_DONE = "Mammon.RepossessionDone";
    private static final String TAG_REPOSSESSION_ATTEMPTED = "Mammon.RepossessionAttempted";
    /**
     * DevouredTypes is a compound keyed by entity type id string with a true flag per type already
     * devoured; StolenSkills is a list of skill id strings with no duplicates.
     */
    private static final String TAG_DEVOURED_TYPES = "Mammon.DevouredTypes";
    private static final String TAG_STOLEN_SKILLS = "Mammon.StolenSkills";
    /**
     * Unlike the keys above, this one is written to the buffed entity's persistent data, not the
     * skill tag, and holds the UUID of the player whose flare modifier it carries.
     */
    private static final String TAG_FLARE_OWNER = "Troverhaul.Mammon.FlareOwner";

    public MammonSkill() {
        super(SkillType.ULTIMATE);
        NeoForge.EVENT_BUS.register(this);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/mammon.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Wrapping forward or backward over the four modes is delegated to
     * TroverhaulSkillMath.cycleMode.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FLARE -> "flare";
            case MODE_DEATH_WISH -> "death_wish";
            case MODE_REPOSSESSION -> "treasury_repossession";
            default -> "domination";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_FLARE -> Component.translatable("troverhaul.skill.mammon.mode.flare");
            case MODE_DEATH_WISH -> Component.translatable("troverhaul.skill.mammon.mode.death_wish");
            case MODE_REPOSSESSION -> Component.translatable("troverhaul.skill.mammon.mode.treasury_repossession");
            default -> Component.translatable("troverhaul.skill.mammon.mode.domination");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.mammon");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.mammon.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000.0D;
    }

    public double getObtainingEpCost() {
        return 7_000_000.0D;
    }

    /**
     * A player with no skill storage can never meet the requirement; otherwise the check is
     * delegated to UltimateEvolutionProgress with the prospective EP.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        var storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && UltimateEvolutionProgress.hasMammonRequirements(entity, storage, newEP);
    }

    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Base cost per mode, cut by a quarter once mastered; for example Repossession costs
        // 10000, or 7500 when mastered.
        double cost = switch (mode) {
            case MODE_FLARE -> 2500.0D;
            case MODE_DEATH_WISH -> 5000.0D;
            case MODE_REPOSSESSION -> 10_000.0D;
            default -> 1000.0D;
        };
        return instance.isMastered(entity) ? cost * 0.75D : cost;
    }

    /**
     * Only players can use the skill. Flare resolves on the press itself, while the other three
     * modes only pick and store a target here and resolve later during hold or release.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;
        switch (mode) {
            case MODE_FLARE -> mammonFlare(instance, player, mode);
            case MODE_DEATH_WISH -> beginDeathWish(instance, player);
            case MODE_REPOSSESSION -> beginRepossession(instance, player);
            default -> beginDomination(instance, player);
        }
    }

    /**
     * Returning true keeps the hold going and false ends it; Flare has no hold phase, so it ends
     * at once.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof Player player)) return false;
        return switch (mode) {
            case MODE_DOMINATION -> holdDomination(instance, player, heldTicks);
            case MODE_DEATH_WISH -> holdDeathWish(instance, player, heldTicks, mode);
            case MODE_REPOSSESSION -> holdRepossession(instance, player, heldTicks, mode);
            default -> false;
        };
    }

    /**
     * Release cleans up whatever the hold left behind. For Repossession, a mastered player who
     * lets go before the eight-second charge finishes still gets an immediate non-unique attempt,
     * unless a press or hold has already made one.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        if (!(entity instanceof Player player)) return;
        if (mode == MODE_REPOSSESSION) {
            var tag = instance.getOrCreateTag();
            // Either flag means repossessSkill already ran for this press, so only the keys are
            // cleared and no second attempt is made.
            if (tag.getBoolean(TAG_REPOSSESSION_DONE) || tag.getBoolean(TAG_REPOSSESSION_ATTEMPTED)) {
                clearRepossession(tag);
                return;
            }
            LivingEntity target = storedTarget(player, tag, TAG_REPOSSESSION_TARGET, 16.0D);
            if (target != null) {
                // The attempt flag is set before calling repossessSkill so the outcome is recorded
                // even if the call fails.
                tag.putBoolean(TAG_REPOSSESSION_ATTEMPTED, true);
                tag.putBoolean(TAG_REPOSSESSION_DONE, repossessSkill(instance, player, target, false, mode));
                instance.markDirty();
            }
            clearRepossession(tag);
        } else if (mode == MODE_DOMINATION) {
            // Letting go before the threshold discards Domination and Death Wish progress; no
            // partial effect is applied.
            clearDomination(instance.getOrCreateTag());
        } else if (mode == MODE_DEATH_WISH) {
            clearDeathWish(instance.getOrCreateTag());
        }
    }

    /**
     * Accepts every hit without changing the damage amount.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Only a permanent learn, meaning not temporary and with non-negative mastery, removes the
        // Greed unique skill from the learner; temporary grants leave it in place.
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0.0D) {
            var storage = SkillAPI.getSkillsFrom(entity);
            if (storage != null) storage.getSkill(UniqueSkills.GREED.get()).ifPresent(storage::forgetSkill);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting undoes everything the skill left behind: the fixed modifier on the owner's
        // own attack, every flare buff this owner placed on any loaded entity, and all three
        // channel states.
        super.onForgetSkill(instance, entity);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(MAMMON) != null) attack.removeModifier(MAMMON);
        removeOwnedFlareBuffs(entity);
        var tag = instance.getOrCreateTag();
        clearDomination(tag);
        clearDeathWish(tag);
        clearRepossession(tag);
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Runs only on the server, only for a living killer that is not the victim, and only if
        // the killer holds this skill.
        if (target.level().isClientSide()) return;

        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity killer) || killer == target) return;

        Skills storage = SkillAPI.getSkillsFrom(killer);
        if (storage == null) return;

        storage.getSkill(SkillRegistry.MAMMON.get())
                .ifPresent(instance -> handleMammonKill(instance, killer, target));
    }

    @SubscribeEvent
    public void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Flare upkeep: every physical hit by a buffed attacker is checked against the owner's
        // magicule at four times the modifier amount, so a boost of 50 needs 200 per hit. The buff
        // is removed outright when the owner is not online on this server, when the modifier is
        // already gone, or when the owner can no longer use the skill.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (!TensuraDamageHelper.isPhysicalAttack(event.getSource())) return;

        CompoundTag data = attacker.getPersistentData();
        if (!data.hasUUID(TAG_FLARE_OWNER)) return;
        UUID ownerId = data.getUUID(TAG_FLARE_OWNER);
        ServerPlayer owner = attacker.getServer() == null ? null : attacker.getServer().getPlayerList().getPlayer(ownerId);
        AttributeInstance attack = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = attack == null ? null : attack.getModifier(flareModifier(ownerId));
        if (owner == null || modifier == null || !hasUsableMammon(owner)) {
            removeFlareBuff(attacker, ownerId);
            return;
        }
        // Negative modifier amounts are clamped to zero, so such a buff has no upkeep.
        double upkeep = Math.max(0.0D, modifier.amount()) * 4.0D;
        // The buff only ends when the owner runs short; the hit itself still goes through
        // unchanged.
        if (TroverhaulSkillHelper.outOfMagicule(owner, upkeep)) {
            removeFlareBuff(attacker, ownerId);
            attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }

    private void beginDomination(ManasSkillInstance instance, Player player) {
        Level level = player.level();
        // Domination targets up to 36 blocks away. Shift-pressing releases a temporary hold
        // instead of starting a new channel.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 36.0D, false);
        if (target == null) return;

        if (TsukuyomiSkill.isProtectedParallelExistence(target, player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.protected").withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }

        if (player.isShiftKeyDown()) {
            releaseTemporaryOwnership(player, target);
            return;
        }
        // Creative or otherwise invulnerable players, allies, and players under the
        // no-mind-control game rule are skipped silently, with no message and no stored target.
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) return;
        if (target.isAlliedTo(player)) return;
        if (target instanceof Player && TensuraGameRules.noPlayerMindControl(level)) return;

        // Desire is subtracted from the seconds needed later. A player with 125 villager trades
        // gives 125 / 10 = 12 under integer division, and a merchant with 4 offers gives 4 × 3 =
        // 12; any other entity gives 0.
        int desire = 0;
        if (target instanceof ServerPlayer targetPlayer) {
            desire = targetPlayer.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER)) / 10;
        } else if (target instanceof Merchant merchant) {
            desire = merchant.getOffers().size() * 3;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_DOMINATION_TARGET, target.getUUID());
        tag.putInt(TAG_DOMINATION_SECONDS, 0);
        tag.putInt(TAG_DOMINATION_DESIRE, desire);
        // Starting a domination also drops a leftover repossession success flag from the same tag.
        tag.remove(TAG_REPOSSESSION_DONE);
        instance.markDirty();
    }

    /**
     * Holding Domination advances one second per 20 ticks toward a threshold set by target type,
     * distance, desire and mastery, then calls dominate once and ends the hold.
     */
    private boolean holdDomination(ManasSkillInstance instance, Player player, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity target = storedTarget(player, tag, TAG_DOMINATION_TARGET, 36.0D);
        int seconds = tag.getInt(TAG_DOMINATION_SECONDS);
        // If the stored target is out of range or dead, progress decays one second per second
        // instead of resetting, and the target is forgotten at zero. The hold still continues so
        // the player can recover it.
        if (target == null) {
            if (heldTicks % 20 == 0) {
                tag.putInt(TAG_DOMINATION_SECONDS, Math.max(0, seconds - 1));
                if (tag.getInt(TAG_DOMINATION_SECONDS) <= 0) tag.remove(TAG_DOMINATION_TARGET);
                instance.markDirty();
            }
            return true;
        }
        // A target that can no longer be mind-controlled ends the channel with no cost or
        // cooldown.
        if (!CharmSkill.canMindControl(target, player.level())) {
            clearDomination(tag);
            instance.markDirty();
            return false;
        }
        if (heldTicks % 20 == 0) {
            seconds++;
            tag.putInt(TAG_DOMINATION_SECONDS, seconds);
        }
        // The heldTicks > 0 test skips tick 0, so mastery points start from the first full second.
        if (heldTicks % 20 == 0 && heldTicks > 0) instance.addMasteryPoint(player);

        // Worked example: a mob 30 blocks away needs 45 + 15 = 60; with desire 12 that becomes 48,
        // and mastered ceil(24.0) = 24. A player 3 blocks away needs 35 − 15 = 20, desire 30
        // floors it at 5, and mastered gives max(3, ceil(2.5)) = 3.
        int required = target instanceof Player ? 35 : 45;
        double distance = target.distanceTo(player);
        if (distance < 5.0D) required -= 15;
        else if (distance > 24.0D) required += 15;
        required = Math.max(5, required - tag.getInt(TAG_DOMINATION_DESIRE));
        if (instance.isMastered(player)) required = Math.max(3, (int) Math.ceil(required * 0.5D));

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable("tensura.skill.time_held.max", seconds, required)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }

        // Mastery and cooldown are only granted when dominate succeeds, but the channel is cleared
        // and the hold ended in both cases.
        if (seconds >= required) {
            if (dominate(instance, player, target)) {
                TroverhaulSkillMath.addMastery(instance, player, 12);
                instance.setCoolDown(instance.isMastered(player) ? 40 : 70, MODE_DOMINATION);
            }
            clearDomination(tag);
            instance.markDirty();
            return false;
        }
        return true;
    }

    private void mammonFlare(ManasSkillInstance instance, Player player, int mode) {
        // Flare has three outcomes within 24 blocks: no live target (or the caster) buffs the
        // caster at 7% of spiritual health, 12% once mastered; an ally gets half those rates;
        // anyone else is struck.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 24.0D, false);
        if (target == null || !target.isAlive() || target == player) {
            flareBuff(instance, player, player, 0.07D, 0.12D, mode);
        } else if (target.isAlliedTo(player)) {
            flareBuff(instance, player, target, 0.035D, 0.06D, mode);
        } else {
            flareStrike(instance, player, target, mode);
        }
    }

    /**
     * An entity carries at most one flare buff, identified by the owner UUID in its persistent
     * data. If one is present, only that owner shift-pressing removes it; any other press, even by
     * another player, does nothing and costs nothing.
     */
    private void flareBuff(ManasSkillInstance instance, Player player, LivingEntity target, double baseMultiplier, double masteredMultiplier, int mode) {
        AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;

        UUID previousOwner = target.getPersistentData().hasUUID(TAG_FLARE_OWNER) ? target.getPersistentData().getUUID(TAG_FLARE_OWNER) : null;
        AttributeModifier existing = previousOwner == null ? null : attack.getModifier(flareModifier(previousOwner));
        if (existing != null) {
            if (player.isShiftKeyDown() && player.getUUID().equals(previousOwner)) {
                removeFlareBuff(target, previousOwner);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WAX_ON);
            }
            return;
        }

        double multiplier = instance.isMastered(player) ? masteredMultiplier : baseMultiplier;
        // The boost is the target's spiritual health times the rate, never below 1. For example,
        // 800 spiritual health at 0.07 gives 56, and the press must afford 2500 + 2 × 56 = 2612
        // magicule; mastered gives 96 and 1875 + 192 = 2067.
        double boost = Math.max(1.0D, TensuraStorages.getExistenceFrom(target).getSpiritualHealth() * multiplier);
        if (TroverhaulSkillHelper.outOfMagicule(player, getMagiculeCost(player, instance, mode) + boost * 2.0D)) return;

        // The owner-specific ADD_VALUE modifier and the owner tag are written together. The damage
        // listener and validateFlareBuff need both to find the buff, and treat either one without
        // the other as stale.
        attack.removeModifier(MAMMON);
        attack.addOrReplacePermanentModifier(new AttributeModifier(flareModifier(player.getUUID()), boost, AttributeModifier.Operation.ADD_VALUE));
        target.getPersistentData().putUUID(TAG_FLARE_OWNER, player.getUUID());
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WAX_OFF);
        // Buffing another entity earns 12 mastery against 8 for buffing oneself.
        TroverhaulSkillMath.addMastery(instance, player, target == player ? 8 : 12);
        instance.setCoolDown(instance.isMastered(player) ? 35 : 60, mode);
    }

    private void flareStrike(ManasSkillInstance instance, Player player, LivingEntity target, int mode) {
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) return;
        // Strike damage comes from the caster's own spiritual health at 4% (7% mastered), at least
        // 4, and its cost adds four times the damage. For example, 1000 spiritual health
        // unmastered gives 40 damage and a cost of 2500 + 160 = 2660.
        double multiplier = instance.isMastered(player) ? 0.07D : 0.04D;
        float damage = (float) Math.max(4.0D, TensuraStorages.getExistenceFrom(player).getSpiritualHealth() * multiplier);
        if (TroverhaulSkillHelper.outOfMagicule(player, getMagiculeCost(player, instance, mode) + damage * 4.0D)) return;
        DamageSource source = createSource(instance, player, MAMMON_FLARE_DAMAGE, mode);
        // Mastery, cooldown and the aura particles only follow when the spiritual hit actually
        // lands.
        if (TensuraDamageHelper.directSpiritualHurt(target, player, source, damage)) {
            // The aura size is the larger of the hitbox width and four times the SCALE attribute,
            // so scaled-up entities get a proportionally larger aura.
            double size = Math.max(target.getBbWidth(), target.getAttributeValue(Attributes.SCALE) * 4.0D);
            TensuraParticleHelper.addServerAuraParticles(target, TensuraParticleUtils.getBlackAura(0.5F, (float) size, -0.3F), 10, 0.01D);
            TroverhaulSkillMath.addMastery(instance, player, 14);
            instance.setCoolDown(instance.isMastered(player) ? 35 : 70, mode);
        }
    }

    private void beginDeathWish(ManasSkillInstance instance, Player player) {
        // Death Wish targets up to 32 blocks away and ignores allies and invulnerable players.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 32.0D, false);
        if (target == null || target.isAlliedTo(player)) return;
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_DEATH_TARGET, target.getUUID());
        tag.putInt(TAG_DEATH_SECONDS, 0);
        instance.markDirty();
    }

    /**
     * Holding Death Wish applies the same out-of-range decay as Domination, slows the target while
     * held, and after 6 seconds pays the cost and deals ten times the target's max health in one
     * hit.
     */
    private boolean holdDeathWish(ManasSkillInstance instance, Player player, int heldTicks, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity target = storedTarget(player, tag, TAG_DEATH_TARGET, 32.0D);
        int seconds = tag.getInt(TAG_DEATH_SECONDS);
        if (target == null) {
            if (heldTicks % 20 == 0) {
                tag.putInt(TAG_DEATH_SECONDS, Math.max(0, seconds - 1));
                if (tag.getInt(TAG_DEATH_SECONDS) <= 0) tag.remove(TAG_DEATH_TARGET);
                instance.markDirty();
            }
            return true;
        }
        if (heldTicks % 20 == 0) {
            seconds++;
            tag.putInt(TAG_DEATH_SECONDS, seconds);
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", seconds, 6)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
        // The effect lasts only 10 ticks, so it is refreshed each held tick and wears off shortly
        // after the hold stops; mastery raises the amplifier from 5 to 7.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 10, instance.isMastered(player) ? 7 : 5, false, false, false), player);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 1.0D);
        if (seconds >= 6) {
            // Running short at the final second ends the channel without damage, mastery or
            // cooldown.
            if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
                clearDeathWish(tag);
                return false;
            }
            DamageSource source = createSource(instance, player, TensuraDamageTypes.DEATH_WISH, mode);
            ((TensuraDamageSource) source).tensura$setDodgeBypass();
            if (target.hurt(source, target.getMaxHealth() * 10.0F)) {
                double size = Math.max(target.getBbWidth(), target.getAttributeValue(Attributes.SCALE) * 4.0D);
                TensuraParticleHelper.addServerAuraParticles(target, TensuraParticleUtils.getBlackAura(0.5F, (float) size, -0.3F), 10, 0.01D);
            }
            // Mastery and cooldown are applied once the cost is paid, whether or not hurt reported
            // success.
            TroverhaulSkillMath.addMastery(instance, player, 18);
            instance.setCoolDown(instance.isMastered(player) ? 90 : 150, mode);
            clearDeathWish(tag);
            instance.markDirty();
            return false;
        }
        return true;
    }

    private void beginRepossession(ManasSkillInstance instance, Player player) {
        // Repossession targets up to 16 blocks away. All four keys are reset so a stale done or
        // attempted flag cannot block the new attempt.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 16.0D, false);
        if (target == null || target == player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TsukuyomiSkill.isProtectedParallelExistence(target, player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tsukuyomi.protected").withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_REPOSSESSION_TARGET, target.getUUID());
        tag.putInt(TAG_REPOSSESSION_SECONDS, 0);
        tag.putBoolean(TAG_REPOSSESSION_DONE, false);
        tag.putBoolean(TAG_REPOSSESSION_ATTEMPTED, false);
        instance.markDirty();
        // Unmastered players resolve immediately on press with only common, extra and intrinsic
        // skills eligible; only mastered players go on to the eight-second charge that unlocks
        // unique skills.
        if (!instance.isMastered(player)) {
            tag.putBoolean(TAG_REPOSSESSION_ATTEMPTED, true);
            tag.putBoolean(TAG_REPOSSESSION_DONE, repossessSkill(instance, player, target, false, MODE_REPOSSESSION));
            clearRepossession(tag);
            instance.markDirty();
        }
    }

    private boolean holdRepossession(ManasSkillInstance instance, Player player, int heldTicks, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity target = storedTarget(player, tag, TAG_REPOSSESSION_TARGET, 16.0D);
        // The hold ends as soon as the target is lost, the player is not mastered, or an attempt
        // has already been made, which also keeps a second attempt from firing after completion.
        if (target == null || !instance.isMastered(player) || tag.getBoolean(TAG_REPOSSESSION_ATTEMPTED)) return false;
        int seconds = tag.getInt(TAG_REPOSSESSION_SECONDS);
        if (heldTicks % 20 == 0) {
            seconds++;
            tag.putInt(TAG_REPOSSESSION_SECONDS, seconds);
            player.displayClientMessage(Component.translatable("troverhaul.skill.mammon.repossession_charge", seconds, 8)
                    .withStyle(ChatFormatting.GOLD), true);
            instance.markDirty();
        }
        // A full 8-second charge makes the single attempt with unique skills allowed.
        if (seconds >= 8) {
            tag.putBoolean(TAG_REPOSSESSION_ATTEMPTED, true);
            boolean success = repossessSkill(instance, player, target, true, mode);
            tag.putBoolean(TAG_REPOSSESSION_DONE, success);
            clearRepossession(tag);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /**
     * Takes one random eligible skill from the target and gives the player a partly mastered copy;
     * the target loses it only under the skill-steal game rule. Returns true only when a skill was
     * actually learned.
     */
    private boolean repossessSkill(ManasSkillInstance instance, Player player, LivingEntity target, boolean allowUnique, int mode) {
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.repossession_empty").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Unique access is re-checked against mastery here, so callers cannot bypass it.
        if (allowUnique && !instance.isMastered(player)) return false;

        Skills userStorage = SkillAPI.getSkillsFrom(player);
        Skills targetStorage = SkillAPI.getSkillsFrom(target);
        IAbility targetAbility = TensuraStorages.getAbilityFrom(target);
        if (userStorage == null) return false;

        List<ManasSkillInstance> candidates = repossessionCandidates(targetStorage, targetAbility, allowUnique);
        // With uniques allowed, only unique candidates are tried if the target has any; otherwise
        // the full non-unique list is used.
        if (allowUnique) {
            List<ManasSkillInstance> uniqueCandidates = candidates.stream().filter(MammonSkill::isUniqueSkill).toList();
            if (!uniqueCandidates.isEmpty()) candidates = new ArrayList<>(uniqueCandidates);
        }

        // Candidates are drawn at random without replacement. Each rejection moves on to the next,
        // and the first accepted skill ends the loop.
        while (!candidates.isEmpty()) {
            ManasSkillInstance targetInstance = candidates.remove(player.getRandom().nextInt(candidates.size()));
            ManasSkill skill = targetInstance.getSkill();
            boolean unique = isUniqueSkill(targetInstance);
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            boolean skillSteal = TensuraGameRules.canStealSkill(player.level());
            // The plunder event can veto the skill or swap it for another through the Changeable,
            // so the ultimate, unique and already-owned checks are repeated on the replacement.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, player, skillSteal, changeable).isFalse()) continue;
            ManasSkill selectedSkill = changeable.get();
            if (isUltimateSkill(selectedSkill)) continue;
            unique = isUniqueSkill(selectedSkill);
            if (unique && !allowUnique) continue;
            if (userStorage.getSkill(selectedSkill).isPresent()) continue;

            // A unique skill costs that skill's own default acquiring magicule cost; anything else
            // costs the mode cost. Running short aborts the whole attempt rather than trying a
            // cheaper candidate.
            double cost = unique ? uniqueRepossessionCost(selectedSkill) : getMagiculeCost(player, instance, mode);
            if (TroverhaulSkillHelper.outOfMagicule(player, cost)) return false;

            // The copy starts at a share of its own max mastery: 25% for unique and 50% otherwise,
            // so a max of 1000 gives 250 or 500.
            TensuraSkillInstance copy = new TensuraSkillInstance(selectedSkill);
            double ratio = unique ? 0.25D : 0.5D;
            copy.setMastery(copy.getMaxMastery() * ratio);
            // The learned copy is given the Mammon instance's remove time. A failed learn aborts
            // without further candidates.
            if (!SkillHelper.learnSkill(player, copy, instance.getRemoveTime())) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.repossession_empty").withStyle(ChatFormatting.GRAY));
                return false;
            }
            recordStolenSkill(instance, copy.getSkillId());
            // Only under the skill-steal game rule is the skill taken from the target's storage
            // and ability presets; otherwise the target keeps it and the player gets a copy.
            if (skillSteal) {
                target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen", copy.getChatDisplayName(true), player.getName()));
                removeFromTarget(targetStorage, targetAbility, selectedSkill);
                player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.repossessed", copy.getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GOLD));
            } else {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.copied", copy.getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GOLD));
            }
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            TroverhaulSkillMath.addMastery(instance, player, unique ? 40 : 14);
            // A unique skill earns 40 mastery with a 500 cooldown, against 14 and 80 for any
            // other.
            instance.setCoolDown(unique ? 500 : 80, mode);
            instance.markDirty();
            return true;
        }
        player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.repossession_empty").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /**
     * Kill bonus: each entity type can be devoured once per Mammon instance. Temporary instances,
     * types tagged NO_EP_PLUNDER, and players while EP stealing is disabled are skipped.
     */
    private void handleMammonKill(ManasSkillInstance instance, LivingEntity killer, LivingEntity target) {
        if (instance.isTemporarySkill()) return;
        if (target.getType().is(TensuraEntityTags.NO_EP_PLUNDER)) return;
        if (target instanceof Player && !TensuraGameRules.canEpSteal(target.level())) return;

        ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        var tag = instance.getOrCreateTag();
        var devoured = tag.getCompound(TAG_DEVOURED_TYPES);
        if (devoured.getBoolean(targetId.toString())) return;

        // EP is capped at the configured maximum steal, and half is added to each of max aura,
        // aura, max magicule and magicule; for example 10000 EP gives 5000 to each.
        double ep = Math.min(EnergyHelper.getEPGain(target, killer), EnergyHelper.CONFIG.maximumEPSteal);
        if (ep <= 0.0D) return;
        double gain = ep * 0.5D;
        EnergyHelper.gainAura(killer, gain, EnergyHelper.GainType.MAX);
        EnergyHelper.gainAura(killer, gain, EnergyHelper.GainType.NORMAL);
        EnergyHelper.gainMagicule(killer, gain, EnergyHelper.GainType.MAX);
        EnergyHelper.gainMagicule(killer, gain, EnergyHelper.GainType.NORMAL);

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // The victim is flagged to skip its own EP drop, and the type is recorded only after the
        // gain, so a kill with zero EP does not use up the type.
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        devoured.putBoolean(targetId.toString(), true);
        tag.put(TAG_DEVOURED_TYPES, devoured);
        instance.markDirty();
        if (killer instanceof Player player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.mammon.devoured", target.getDisplayName(), Math.round(gain)).withStyle(ChatFormatting.GOLD));
        }
    }

    private boolean dominate(ManasSkillInstance instance, Player player, LivingEntity target) {
        // Protected trial entities, protected parallel existences, targets this player already
        // owns permanently, and targets where the force-tame event says no are refused before any
        // magicule is taken.
        if (MirrorConvergenceProgress.isProtectedTrialEntity(target)
                || TsukuyomiSkill.isProtectedParallelExistence(target, player)) return false;

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (Objects.equals(existence.getPermanentOwner(), player.getUUID())) return false;
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, player, false).isFalse()) return false;
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_DOMINATION)) return false;

        // Ordinary mobs become permanently owned, with any temporary owner cleared. Players and
        // bosses only get temporary ownership plus 1200 ticks (60 s) of mind control, which
        // releaseTemporaryOwnership can end early.
        boolean permanent = !(target instanceof Player) && !isBoss(target);
        if (permanent) {
            existence.setPermanentOwner(player.getUUID());
            existence.setTemporaryOwner(null);
        } else {
            existence.setTemporaryOwner(player.getUUID());
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), 1200, 0, false, false, false), player);
        }
        existence.markDirty();
        // Clearing the mob's current target stops it from continuing an attack begun before it was
        // tamed.
        if (target instanceof Mob mob) {
            SubordinateHelper.removeTarget(mob);
            mob.setTarget(null);
        }
        if (target instanceof ISubordinate subordinate) subordinate.tame(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 2.0D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 0.5F, 1.0F);
        return true;
    }

    /**
     * Reconciles an entity's flare state. With no owner tag, the fixed modifier is dropped. An
     * owner tag whose modifier is gone is removed. A buff whose owner is offline or can no longer
     * use the skill is removed entirely.
     */
    public static void validateFlareBuff(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(TAG_FLARE_OWNER)) {
            AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) attack.removeModifier(MAMMON);
            return;
        }
        UUID ownerId = data.getUUID(TAG_FLARE_OWNER);
        AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null || attack.getModifier(flareModifier(ownerId)) == null) {
            data.remove(TAG_FLARE_OWNER);
            return;
        }
        ServerPlayer owner = target.getServer() == null ? null : target.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !hasUsableMammon(owner)) removeFlareBuff(target, ownerId);
    }

    /**
     * True only for an online owner who still holds the skill and can currently interact with it.
     */
    private static boolean hasUsableMammon(ServerPlayer owner) {
        Skills skills = SkillAPI.getSkillsFrom(owner);
        ManasSkillInstance instance = skills == null ? null : skills.getSkill(SkillRegistry.MAMMON.get()).orElse(null);
        return instance != null && instance.canInteractSkill(owner);
    }

    /**
     * Walks every entity in every server level, so its cost grows with the loaded entity count.
     * Entities not returned by getAllEntities keep their buff until one of the checks above
     * removes it.
     */
    private static void removeOwnedFlareBuffs(LivingEntity owner) {
        if (owner.getServer() == null) return;
        UUID ownerId = owner.getUUID();
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)) continue;
                if (!living.getPersistentData().hasUUID(TAG_FLARE_OWNER) || !ownerId.equals(living.getPersistentData().getUUID(TAG_FLARE_OWNER))) continue;
                removeFlareBuff(living, ownerId);
            }
        }
    }

    /**
     * The owner tag is cleared only when it names this owner, so another player's record on the
     * same entity is left in place.
     */
    private static void removeFlareBuff(LivingEntity target, UUID ownerId) {
        AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(flareModifier(ownerId));
            attack.removeModifier(MAMMON);
        }
        if (target.getPersistentData().hasUUID(TAG_FLARE_OWNER) && ownerId.equals(target.getPersistentData().getUUID(TAG_FLARE_OWNER))) {
            target.getPersistentData().remove(TAG_FLARE_OWNER);
        }
    }

    private static ResourceLocation flareModifier(UUID ownerId) {
        // Gives each owner a distinct modifier id built from the UUID's hex digits without dashes.
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "mammon_flare_" + ownerId.toString().replace("-", ""));
    }

    /**
     * An entity counts as a boss by the IsBoss persistent flag, the "boss" scoreboard tag, or
     * being a Wither or Ender Dragon; bosses get only temporary domination.
     */
    private static boolean isBoss(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("IsBoss") || entity.getTags().contains("boss") || entity instanceof WitherBoss || entity instanceof EnderDragon;
    }

    private void releaseTemporaryOwnership(Player player, LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        UUID playerId = player.getUUID();
        // Only the current temporary owner can release. The mind-control effect is removed, and a
        // subordinate reverts to its permanent owner, which may be null.
        if (!Objects.equals(existence.getTemporaryOwner(), playerId)) return;
        existence.setTemporaryOwner(null);
        existence.markDirty();
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        if (target instanceof ISubordinate subordinate) subordinate.resetOwner(existence.getPermanentOwner());
        if (target instanceof Mob mob) SubordinateHelper.setWander(mob);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_UNCAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Finds the stored target only on the server, among live entities inside the player's bounding
     * box grown by range on each axis; the search area is a box, not a sphere. Returns null when
     * the key is missing or no match is in range.
     */
    private static LivingEntity storedTarget(Player player, CompoundTag tag, String key, double range) {
        if (!tag.hasUUID(key) || !(player.level() instanceof ServerLevel level)) return null;
        UUID id = tag.getUUID(key);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), entity -> entity.isAlive() && entity.getUUID().equals(id))) {
            return living;
        }
        return null;
    }

    /**
     * Gathers candidates from learned skills first, then from ability-slot skills, which are
     * wrapped in new instances. A skill id already seen is skipped, so a learned instance is
     * preferred over its slot copy.
     */
    private static List<ManasSkillInstance> repossessionCandidates(Skills targetStorage, IAbility targetAbility, boolean allowUnique) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        if (targetStorage != null) {
            for (ManasSkillInstance targetInstance : targetStorage.getLearnedSkills()) {
                addRepossessionCandidate(candidates, seen, targetInstance, allowUnique);
            }
        }
        if (targetAbility != null) {
            for (AbilitySlot slot : targetAbility.getAbilitySlots()) {
                var skill = slot.getSkill();
                if (skill == null) continue;
                ManasSkillInstance targetInstance = new TensuraSkillInstance(skill);
                addRepossessionCandidate(candidates, seen, targetInstance, allowUnique);
            }
        }
        return candidates;
    }

    private static void addRepossessionCandidate(List<ManasSkillInstance> candidates, Set<ResourceLocation> seen, ManasSkillInstance targetInstance, boolean allowUnique) {
        ResourceLocation id = targetInstance.getSkillId();
        // The id is marked as seen before the eligibility check, so a rejected first occurrence
        // also rules out later copies of the same id.
        if (id == null || !seen.add(id)) return;
        if (canRepossess(targetInstance, allowUnique)) candidates.add(targetInstance);
    }

    private static void removeFromTarget(Skills targetStorage, IAbility targetAbility, ManasSkill skill) {
        if (targetStorage != null) targetStorage.forgetSkill(skill);
        // The target's ability is marked dirty only when a preset actually held the skill.
        if (targetAbility != null && targetAbility.removeSkillFromPresets(skill)) targetAbility.markDirty();
    }

    /**
     * Checks run in order: temporary or negative-mastery instances, the NO_PLUNDERING tag and
     * ultimate skills are always rejected; unique skills follow allowUnique; then the common,
     * extra, intrinsic and copiable-magic tags, and finally the skill's own type, decide.
     */
    private static boolean canRepossess(ManasSkillInstance targetInstance, boolean allowUnique) {
        if (targetInstance.isTemporarySkill() || targetInstance.getMastery() < 0.0D) return false;
        if (targetInstance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (isUltimateSkill(targetInstance)) return false;
        if (isUniqueSkill(targetInstance)) return allowUnique;
        if (targetInstance.is(TensuraSkillTags.COMMON_SKILLS)
                || targetInstance.is(TensuraSkillTags.EXTRA_SKILLS)
                || targetInstance.is(TensuraSkillTags.INTRINSIC_SKILLS)
                || targetInstance.is(TensuraSkillTags.COPIABLE_MAGIC)) return true;
        if (!(targetInstance.getSkill() instanceof Skill skill)) return false;
        Skill.SkillType type = skill.getType();
        return type == Skill.SkillType.COMMON || type == Skill.SkillType.EXTRA || type == Skill.SkillType.INTRINSIC;
    }

    private static boolean isUniqueSkill(ManasSkillInstance targetInstance) {
        if (targetInstance.is(TensuraSkillTags.UNIQUE_SKILLS)) return true;
        return targetInstance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * This overload has only a skill, not an instance, so it checks the type alone without tags;
     * repossessSkill uses it on the event's replacement skill.
     */
    private static boolean isUniqueSkill(ManasSkill skill) {
        return skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.UNIQUE;
    }

    private static boolean isUltimateSkill(ManasSkillInstance targetInstance) {
        if (targetInstance.is(TensuraSkillTags.ULTIMATE_SKILLS)) return true;
        return targetInstance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    private static boolean isUltimateSkill(ManasSkill skill) {
        return skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.ULTIMATE;
    }

    private static double uniqueRepossessionCost(ManasSkill skill) {
        // Non-Tensura skills cost nothing, and negative default costs are clamped to zero.
        return skill instanceof TensuraSkill tensuraSkill ? Math.max(0.0D, tensuraSkill.getDefaultAcquiringMagiculeCost()) : 0.0D;
    }

    private void recordStolenSkill(ManasSkillInstance instance, ResourceLocation id) {
        if (id == null) return;
        var tag = instance.getOrCreateTag();
        // getList returns a fresh empty list when the key is absent, which is why the list is put
        // back after adding.
        ListTag stolen = tag.getList(TAG_STOLEN_SKILLS, Tag.TAG_STRING);
        if (!containsSkillId(stolen, id)) {
            stolen.add(StringTag.valueOf(id.toString()));
            tag.put(TAG_STOLEN_SKILLS, stolen);
        }
    }

    private static boolean containsSkillId(ListTag list, ResourceLocation id) {
        if (id == null) return false;
        String value = id.toString();
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getString(i))) return true;
        }
        return false;
    }

    /**
     * Each clear helper removes only its own mode's keys, so clearing one channel never disturbs
     * another.
     */
    private static void clearDomination(CompoundTag tag) {
        tag.remove(TAG_DOMINATION_TARGET);
        tag.remove(TAG_DOMINATION_SECONDS);
        tag.remove(TAG_DOMINATION_DESIRE);
    }

    private static void clearDeathWish(CompoundTag tag) {
        tag.remove(TAG_DEATH_TARGET);
        tag.remove(TAG_DEATH_SECONDS);
    }

    private static void clearRepossession(CompoundTag tag) {
        tag.remove(TAG_REPOSSESSION_TARGET);
        tag.remove(TAG_REPOSSESSION_SECONDS);
        tag.remove(TAG_REPOSSESSION_DONE);
        tag.remove(TAG_REPOSSESSION_ATTEMPTED);
    }
}
