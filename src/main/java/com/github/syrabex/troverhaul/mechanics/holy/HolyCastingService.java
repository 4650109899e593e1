/*
 * Decides whether a living caster may start a holy spell and how long its chant lasts. begin
 * tests, in order, faith membership, deity existence, grace permission, faith rank, tier
 * permission and computation, and returns the first failing status. Only after these checks pass
 * does it take grace from the deity, handing the grace back if TroverhaulSkillHelper.outOfMagicule
 * reports the caster short. adjustChantTicks shortens the chant with a curve that saturates as the
 * deity's network computation grows, and begin uses it for the READY result.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public final class HolyCastingService {
    private HolyCastingService() { }

    public static HolyCastResult begin(LivingEntity caster, HolyCastSpec spell) {
        MinecraftServer server = caster.getServer();
        // Without a server, such as on a client-side entity, the cast is reported as NO_FAITH.
        if (server == null) return HolyCastResult.failure(HolyCastResult.Status.NO_FAITH);
        var follower = HolyFaithData.get(server).follower(caster.getUUID());
        if (follower.isEmpty()) return HolyCastResult.failure(HolyCastResult.Status.NO_FAITH);
        String deityKey = follower.get().deityKey();
        if (!HolyFaithService.deityExists(server, deityKey)) return HolyCastResult.failure(HolyCastResult.Status.DORMANT_DEITY);
        if (!follower.get().graceAllowed()) return HolyCastResult.failure(HolyCastResult.Status.GRACE_WITHHELD);
        var rank = HolyFaithService.rank(server, caster.getUUID());
        // Ranks are compared by enum ordinal, so HolyFaithRank constants must stay declared from
        // lowest to highest.
        if (rank.ordinal() < spell.minimumRank().ordinal()) return HolyCastResult.failure(HolyCastResult.Status.FAITH_TOO_LOW);
        var system = HolyFaithService.systemDefinition(deityKey);
        // A deity with no system definition allows every tier.
        if (system.isPresent() && !system.get().allowsTier(spell.tier())) return HolyCastResult.failure(HolyCastResult.Status.TIER_FORBIDDEN);
        // Personal and network computation are added together. Example: 30 personal plus 80
        // network meets a requirement of 100.
        double computation = HolyFaithService.personalComputation(caster) + HolyFaithService.networkComputation(server, deityKey);
        if (computation < spell.requiredComputation()) return HolyCastResult.failure(HolyCastResult.Status.INSUFFICIENT_COMPUTATION);
        // Grace is taken before magicules are checked, so the refund below is what keeps a failed
        // magicule check from costing the deity grace.
        if (!HolyFaithService.consumeGrace(server, deityKey, spell.graceCost())) return HolyCastResult.failure(HolyCastResult.Status.INSUFFICIENT_GRACE);
        if (TroverhaulSkillHelper.outOfMagicule(caster, spell.magiculeCost())) {
            HolyFaithService.refundGrace(server, deityKey, spell.graceCost());
            return HolyCastResult.failure(HolyCastResult.Status.INSUFFICIENT_MAGICULES);
        }
        int chant = adjustChantTicks(caster, spell.baseChantTicks());
        return new HolyCastResult(HolyCastResult.Status.READY, chant, deityKey, HolyFaithService.deityAuthority(server, deityKey), spell.graceCost(), spell.magiculeCost());
    }

    public static int adjustChantTicks(LivingEntity caster, int baseTicks) {
        MinecraftServer server = caster.getServer();
        // A base of 1 or less is returned raised to at least 1, so 0 becomes 1.
        if (server == null || baseTicks <= 1) return Math.max(1, baseTicks);
        var follower = HolyFaithData.get(server).follower(caster.getUUID());
        if (follower.isEmpty()) return baseTicks;
        double network = HolyFaithService.networkComputation(server, follower.get().deityKey());
        // Saturating curve: the reduction approaches the configured maximum as network computation grows
        double saturation = network <= 0.0 ? 0.0 : network / (network + 1_000.0);
        double max = Math.max(0.0, HolyFaithService.config().maximumNetworkChantReduction);
        // Example: network 1,000 gives saturation 0.5; with a maximum of 0.4 the reduction is 0.2,
        // so a base of 100 ticks becomes ceil(80) = 80. A negative configured maximum is treated
        // as 0, which leaves the chant unchanged.
        double reduction = Math.min(max, saturation * max);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0 - reduction)));
    }
}
