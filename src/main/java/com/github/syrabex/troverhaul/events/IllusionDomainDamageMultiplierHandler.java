/*
 * Multiplies incoming damage by four on the server when a living attacker, other than the target,
 * has the Tempter skill with a domain key present in its skill tag and counts the target among its
 * tracked world targets. Each qualifying hit first lets TempterSkill migrate older tracked-target
 * data in that tag, and only then checks whether the target is tracked.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "troverhaul")
public class IllusionDomainDamageMultiplierHandler {
    /**
     * Applied to the event amount, so a 5.0 hit reaches the later damage steps as 20.0.
     */
    private static final float MULTIPLIER = 4.0F;

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        Entity attackerEntity = source.getEntity();
        if (!(attackerEntity instanceof LivingEntity attacker)) {
            return;
        }

        // Self-inflicted damage is never multiplied, even when the attacker tracks itself.
        if (attacker == target) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(attacker);
        if (storage == null) {
            return;
        }

        Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.TEMPTER.get());
        if (opt.isEmpty()) {
            return;
        }

        ManasSkillInstance inst = opt.get();
        CompoundTag tag = inst.getOrCreateTag();
        // Only the presence of this key gates the effect; its value is not read here.
        if (!tag.contains("Tempter.DomainSeconds")) {
            return;
        }
        // Migration must run before the tracked-target check so that targets stored in the older
        // form are still matched; markDirty flags the instance only when the tag was actually
        // rewritten.
        if (TempterSkill.migrateLegacyTrackedTargets(attacker, tag)) {
            inst.markDirty();
        }
        if (!TempterSkill.isTrackedWorldTarget(tag, target)) {
            return;
        }

        event.setAmount(event.getAmount() * MULTIPLIER);
    }
}
