/*
 * Stops a player from being hurt by anyone for whom TempterSkill.isSolicitedBy(attacker, victim)
 * holds. The check runs at two points: the melee attack event and the incoming-damage event.
 * Between them they cancel both the swing and any damage whose source has a living causing entity.
 */
package com.github.syrabex.troverhaul.events;

import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "troverhaul")
public class SolicitationDamageHandler {

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only player victims matter; in AttackEntityEvent the attacker is always a player.
        if (!(event.getTarget() instanceof Player victim)) return;
        Player attacker = event.getEntity();

        if (TempterSkill.isSolicitedBy(attacker, victim)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // getEntity is the causing entity, such as the shooter of a projectile; damage with no
        // living cause is never cancelled here.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;

        if (TempterSkill.isSolicitedBy(attacker, player)) {
            event.setCanceled(true);
        }
    }
}
