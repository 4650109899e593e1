// Stand-in for Tensura's TensuraSkill: the host's base for skills, magic and battlewill (costs, icon, description).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.config.TensuraConfigs;
import io.github.manasmods.tensura.config.ability.skill.SkillConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TensuraSkill extends ManasSkill {
    /** The host's skill config (registering the host's ability configs on first use). */
    public static final SkillConfig BASE_CONFIG = TensuraConfigs.SKILL;
    /** The category the host plays ability sounds in. */
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;

    @Override
    public TensuraSkillInstance createDefaultInstance() {
        return new TensuraSkillInstance(this);
    }

    /** Magicules one use of the given mode costs. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    /** Aura one use of the given mode costs. */
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    /** Magicules it costs to acquire this ability when nothing overrides it. */
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    /** Magicules it costs to acquire this ability as the given instance. */
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return getDefaultAcquiringMagiculeCost();
    }

    /** EP an entity needs to obtain this ability through EP growth. */
    public double getObtainingEpCost() {
        return 0.0D;
    }

    /** Whether the player may obtain this ability at the given (new) EP; one with no obtaining EP is not obtained so. */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return getObtainingEpCost() > 0.0D && newEP >= getObtainingEpCost();
    }

    /** Mastery granted when this ability is obtained through EP growth. */
    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        if (id == null) return null;
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        if (id == null) return Component.literal("");
        return Component.translatable(id.getNamespace() + ".skill." + id.getPath() + ".description");
    }

    /**
     * A damage source of the given type caused by the attacker, carrying this ability's instance and
     * mode (the host's abilities build their hits this way).
     */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity attacker, ResourceKey<DamageType> type, int mode) {
        DamageSource source = attacker.damageSources().source(type, attacker);
        source.tensura$setAbilityInstance(instance);
        source.tensura$setAbilityMode(mode);
        return source;
    }

    /** Called for the owner's learned abilities when one of the owner's subordinates dies. */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {
    }
}
