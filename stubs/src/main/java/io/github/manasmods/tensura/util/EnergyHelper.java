// Stand-in for Tensura's EnergyHelper: maximum magicule/aura/EP from the entity's attributes (EP = magicule + aura).
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.EnergyConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class EnergyHelper {
    /** The host's energy settings (the registered config). */
    public static final EnergyConfig CONFIG = registeredConfig();

    private EnergyHelper() {
    }

    /** Maximum EP with modifiers: maximum magicules plus maximum aura. */
    public static double getMaxEP(LivingEntity entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    /** Maximum EP without modifiers. */
    public static double getBaseMaxEP(LivingEntity entity) {
        return getBaseMaxMagicule(entity) + getBaseMaxAura(entity);
    }

    /**
     * Sets the base maximum EP, dividing it between magicules and aura in their present
     * proportion (evenly when both are zero).
     */
    public static void setBaseMaxEP(LivingEntity entity, double ep) {
        double magicule = getBaseMaxMagicule(entity);
        double aura = getBaseMaxAura(entity);
        double total = magicule + aura;
        double magiculeShare = total > 0.0D ? magicule / total : 0.5D;
        setMaxMagicule(entity, ep * magiculeShare);
        setMaxAura(entity, ep - ep * magiculeShare);
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_MAGICULE);
    }

    public static double getBaseMaxMagicule(LivingEntity entity) {
        return baseValue(entity, TensuraAttributes.MAX_MAGICULE);
    }

    /** Sets the base maximum magicules. */
    public static void setMaxMagicule(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_MAGICULE, value);
    }

    public static double getMaxAura(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_AURA);
    }

    public static double getBaseMaxAura(LivingEntity entity) {
        return baseValue(entity, TensuraAttributes.MAX_AURA);
    }

    /** Sets the base maximum aura. */
    public static void setMaxAura(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_AURA, value);
    }

    public static double getMaxSpiritualHealth(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    // ---- gaining and draining energy ----

    /** How gained energy is taken in. */
    public enum GainType {
        /** Not taken in at all. */
        NONE,
        /** Added to the current pool, up to its maximum. */
        NORMAL,
        /** Added to the current pool, even past its maximum. */
        NORMAL_EXCEED_MAX,
        /** Added to the (base) maximum of the pool. */
        MAX
    }

    /** Which pool a drain takes from. */
    public enum DrainType {
        MAGICULE,
        AURA,
        EP
    }

    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || amount <= 0.0D) return;
        switch (type) {
            case NONE -> {
                return;
            }
            case NORMAL -> existence.setMagicule(Math.max(existence.getMagicule(), Math.min(getMaxMagicule(entity), existence.getMagicule() + amount)));
            case NORMAL_EXCEED_MAX -> existence.setMagicule(existence.getMagicule() + amount);
            case MAX -> setMaxMagicule(entity, getBaseMaxMagicule(entity) + amount);
        }
        existence.markDirty();
    }

    public static void gainAura(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || amount <= 0.0D) return;
        switch (type) {
            case NONE -> {
                return;
            }
            case NORMAL -> existence.setAura(Math.max(existence.getAura(), Math.min(getMaxAura(entity), existence.getAura() + amount)));
            case NORMAL_EXCEED_MAX -> existence.setAura(existence.getAura() + amount);
            case MAX -> setMaxAura(entity, getBaseMaxAura(entity) + amount);
        }
        existence.markDirty();
    }

    private static void gainEP(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || amount <= 0.0D) return;
        switch (type) {
            case NONE -> {
                return;
            }
            case NORMAL -> existence.setEP(Math.max(existence.getEP(), Math.min(getMaxEP(entity), existence.getEP() + amount)));
            case NORMAL_EXCEED_MAX -> existence.setEP(existence.getEP() + amount);
            case MAX -> setBaseMaxEP(entity, getBaseMaxEP(entity) + amount);
        }
        existence.markDirty();
    }

    /**
     * Whether the target's energy cannot be drained by the attacker: a target draining itself,
     * or a player in creative or spectator mode.
     */
    public static boolean hasEnergyDrainImmunity(LivingEntity target, LivingEntity attacker) {
        if (target == null || target == attacker) return true;
        return target instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /**
     * Drains the target's current pool by the amount (or, when percentage, by that fraction of the
     * pool's maximum), never below zero; the attacker takes in what was drained as the gain type
     * says. Returns whether anything was drained.
     */
    public static boolean drainEnergy(LivingEntity target, LivingEntity attacker, double amount, boolean percentage,
                                      DrainType drainType, GainType gainType) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null || amount <= 0.0D) return false;
        double current = switch (drainType) {
            case MAGICULE -> existence.getMagicule();
            case AURA -> existence.getAura();
            case EP -> existence.getEP();
        };
        double max = switch (drainType) {
            case MAGICULE -> getMaxMagicule(target);
            case AURA -> getMaxAura(target);
            case EP -> getMaxEP(target);
        };
        double drained = Math.min(Math.max(0.0D, current), percentage ? max * amount : amount);
        if (drained <= 0.0D) return false;
        switch (drainType) {
            case MAGICULE -> existence.setMagicule(current - drained);
            case AURA -> existence.setAura(current - drained);
            case EP -> existence.setEP(current - drained);
        }
        existence.markDirty();
        if (attacker != null && attacker != target) {
            switch (drainType) {
                case MAGICULE -> gainMagicule(attacker, drained, gainType);
                case AURA -> gainAura(attacker, drained, gainType);
                case EP -> gainEP(attacker, drained, gainType);
            }
        }
        return true;
    }

    /** EP the killer gains from killing the target: a config percentage of the target's current EP. */
    public static double getEPGain(LivingEntity target, LivingEntity killer) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null || killer == null || killer == target) return 0.0D;
        return Math.max(0.0D, existence.getEP()) * Math.max(0.0D, CONFIG.epGainPercentage) / 100.0D;
    }

    /**
     * Charges the magicule and aura cost of the skill's mode. Returns true (and tells the player)
     * when the player cannot pay, charging nothing; creative players pay nothing.
     */
    public static boolean isOutOfEnergy(Player player, ManasSkillInstance instance, int mode) {
        if (!(instance.getSkill() instanceof TensuraSkill skill) || player.isCreative()) return false;
        double magiculeCost = Math.max(0.0D, skill.getMagiculeCost(player, instance, mode));
        double auraCost = Math.max(0.0D, skill.getAuraCost(player, instance, mode));
        return isOutOfEnergy(player, auraCost, magiculeCost);
    }

    /**
     * Charges aura (apCost) and magicules (mpCost) from the entity's pools. Returns true (telling a
     * player which pool is short) when either cannot be paid, charging nothing; creative players
     * pay nothing.
     */
    public static boolean isOutOfEnergy(LivingEntity entity, double apCost, double mpCost) {
        if (entity instanceof Player player && player.isCreative()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return true;
        double magiculeCost = Math.max(0.0D, mpCost);
        double auraCost = Math.max(0.0D, apCost);
        if (existence.getMagicule() < magiculeCost) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            }
            return true;
        }
        if (existence.getAura() < auraCost) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_aura").withStyle(ChatFormatting.RED), true);
            }
            return true;
        }
        if (magiculeCost > 0.0D || auraCost > 0.0D) {
            existence.setMagicule(existence.getMagicule() - magiculeCost);
            existence.setAura(existence.getAura() - auraCost);
            existence.markDirty();
        }
        return false;
    }

    /**
     * Takes the magicule cost from the entity without letting its magicules fall below remain;
     * returns the part that could not be taken (0 when all was paid). Creative players pay nothing.
     */
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double cost, double remain) {
        if (cost <= 0.0D || entity instanceof Player player && player.isCreative()) return 0.0D;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return cost;
        double taken = Math.min(cost, Math.max(0.0D, existence.getMagicule() - Math.max(0.0D, remain)));
        if (taken > 0.0D) {
            existence.setMagicule(existence.getMagicule() - taken);
            existence.markDirty();
        }
        return cost - taken;
    }

    private static EnergyConfig registeredConfig() {
        EnergyConfig existing = ConfigRegistry.getConfig(EnergyConfig.class);
        return existing != null ? existing : ConfigRegistry.registerConfig(new EnergyConfig());
    }

    private static double value(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity == null ? null : entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    private static double baseValue(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity == null ? null : entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getBaseValue();
    }

    /** Sets the attribute's base value; a player whose maximum EP grows by it may obtain abilities. */
    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity == null ? null : entity.getAttribute(attribute);
        if (instance != null) {
            double before = getMaxEP(entity);
            instance.setBaseValue(value);
            if (entity instanceof Player player && !player.level().isClientSide() && getMaxEP(player) > before) {
                acquireByEPGrowth(player, getMaxEP(player));
            }
        }
    }

    /**
     * The host's EP growth: every registered ability the player lacks is offered at the new EP; one
     * whose obtaining EP is reached and whose own requirement holds is learned, at its EP-acquirement mastery.
     */
    private static void acquireByEPGrowth(Player player, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof TensuraSkill ability && storage.getSkill(skill).isEmpty()
                    && newEP >= ability.getObtainingEpCost() && ability.checkAcquiringRequirement(player, newEP)) {
                ManasSkillInstance instance = skill.createDefaultInstance();
                instance.setMastery(ability.getMasteryOnEPAcquirement(player));
                storage.learnSkill(instance);
            }
        }
    }
}
