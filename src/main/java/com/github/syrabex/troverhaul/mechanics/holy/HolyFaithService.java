/*
 * Runs the server-side rules of a faith system in which a player or mob follower declares faith in
 * a deity key, and earns Faith by praying. The key names either a player patron or a deity defined
 * in the registry. Saved state lives in the HolyFaithData fetched for the server, and the config
 * is read on every call. Faith maps to ranks through the configured thresholds. A qualifying
 * player pays Magicule to become a patron, and refreshPatron keeps that patron's stats and Grace
 * current. System deities regain Grace once per second from the server tick. Grace, authority and
 * network lookups split on whether playerPatronId recognises the key.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.config.HolyMagicConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registered on the event bus so that onServerTick receives server ticks; every member is static
 * and the constructor is private.
 */
@EventBusSubscriber(modid = "troverhaul")
public final class HolyFaithService {
    private HolyFaithService() {}

    public static HolyMagicConfig config() { return ConfigRegistry.getConfig(HolyMagicConfig.class); }

    /**
     * Returns a new array in the order Believer, Devout, Consecrated, Apostle, with negative
     * config values raised to 0, for HolyFaithRank.fromFaith.
     */
    public static int[] faithThresholds() {
        HolyMagicConfig config = config();
        return new int[]{
                Math.max(0, config.believerFaith),
                Math.max(0, config.devoutFaith),
                Math.max(0, config.consecratedFaith),
                Math.max(0, config.apostleFaith)
        };
    }

    /**
     * A patron key exists only while its patron record is present and marked active. A system key
     * must resolve in the registry, be enabled and not be disabled in the saved data.
     */
    public static boolean deityExists(MinecraftServer server, String deityKey) {
        Optional<UUID> patronId = HolyFaithData.playerPatronId(deityKey);
        if (patronId.isPresent()) return HolyFaithData.get(server).patron(patronId.get()).map(HolyFaithData.PatronRecord::active).orElse(false);
        return HolyDeityRegistry.resolve(deityKey).filter(HolyDeityDefinition::enabled).filter(definition -> !HolyFaithData.get(server).isSystemDeityDisabled(definition.id())).isPresent();
    }

    /**
     * Patron keys and unknown keys come back unchanged, so deityExists can reject the unknown
     * ones. Registry aliases become the definition's system key.
     */
    public static String canonicalDeityKey(String deityKey) {
        if (HolyFaithData.playerPatronId(deityKey).isPresent()) return deityKey;
        return HolyDeityRegistry.resolve(deityKey).map(definition -> HolyFaithData.systemKey(definition.id())).orElse(deityKey);
    }

    /**
     * Fails on a null server, on a deity that does not exist, or on a patron cycle. Otherwise it
     * records the declaration, keeping part of any earlier Faith per deityChangeFaithRetention,
     * and then refreshes the follower's stored computation.
     */
    public static boolean declareFaith(LivingEntity follower, String deityKey) {
        MinecraftServer server = follower.getServer();
        String canonicalKey = canonicalDeityKey(deityKey);
        if (server == null || !deityExists(server, canonicalKey)) return false;

        HolyFaithData data = HolyFaithData.get(server);
        // Only players are checked, because a player's UUID can also be a patron id whose key
        // could loop back. A depth config below 1 is treated as 1.
        if (follower instanceof Player && data.wouldCreateCycle(follower.getUUID(), canonicalKey, Math.max(1, config().maximumPatronHierarchyDepth))) return false;
        ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(follower.getType());
        data.declare(follower.getUUID(), follower.getName().getString(), entityType.toString(), follower instanceof Player, canonicalKey, config().deityChangeFaithRetention);
        // Marking the mob persistent stops it despawning while its follower record remains.
        if (follower instanceof Mob mob) mob.setPersistenceRequired();
        refreshFollower(follower);
        return true;
    }

    /**
     * A follower with no record ranks as DECLARED.
     */
    public static HolyFaithRank rank(MinecraftServer server, UUID followerId) {
        return HolyFaithData.get(server).follower(followerId)
                .map(record -> HolyFaithRank.fromFaith(record.faith(), faithThresholds()))
                .orElse(HolyFaithRank.DECLARED);
    }

    /**
     * Adds only the missing distance to the configured Believer rank when the
     * rule is enabled and the follower has already earned some Faith.
     */
    public static void promotePreviouslyPrayedFollower(LivingEntity follower) {
        MinecraftServer server = follower.getServer();
        if (server == null || !config().firstPrayerUnlocksHolyMagic) return;
        HolyFaithData data = HolyFaithData.get(server);
        data.follower(follower.getUUID()).ifPresent(record -> {
            // For example, with believerFaith 100 and Faith 30 this adds 70. Faith 0 adds nothing,
            // and Faith 120 gives required 0.
            int required = Math.max(0, config().believerFaith - record.faith());
            if (record.faith() > 0 && required > 0) data.addFaith(follower.getUUID(), required);
        });
    }

    /** True while the follower is at least a Believer of a deity that still exists. */
    public static boolean hasActiveChannel(LivingEntity follower) {
        MinecraftServer server = follower.getServer();
        // The rank test runs first; a follower below Believer never reaches the deity check.
        if (server == null || rank(server, follower.getUUID()).ordinal() < HolyFaithRank.BELIEVER.ordinal()) return false;
        return HolyFaithData.get(server).follower(follower.getUUID()).map(record -> deityExists(server, record.deityKey())).orElse(false);
    }

    /** Returns the result of adding Faith, -1 without a follower record or existing deity, -2 while on cooldown. */
    public static int pray(LivingEntity follower) {
        MinecraftServer server = follower.getServer();
        if (server == null) return -1;
        HolyFaithData data = HolyFaithData.get(server);
        Optional<HolyFaithData.FollowerRecord> record = data.follower(follower.getUUID());
        if (record.isEmpty() || !deityExists(server, record.get().deityKey())) return -1;

        // Converts seconds to ticks at 20 per second, with at least 1 second; 30 seconds gives 600
        // ticks.
        long cooldown = Math.max(1L, config().prayerCooldownSeconds) * 20L;
        // markPrayer returning false means the cooldown has not elapsed, which gives the -2
        // result.
        if (!data.markPrayer(follower.getUUID(), follower.level().getGameTime(), cooldown)) return -2;
        // Patron deities have no system definition, so they use a multiplier of 1.0.
        double multiplier = systemDefinition(record.get().deityKey()).map(HolyDeityDefinition::faithGainMultiplier).orElse(1.0);
        // For example, a gain of 5 with multiplier 1.5 gives 7.5, which rounds to 8; the result is
        // never below 1.
        int gain = Math.max(1, (int) Math.round(config().prayerFaithGain * multiplier));
        // With the first-prayer rule, gain is raised to whatever reaches believerFaith. At Faith 0
        // with believerFaith 100, a gain of 8 becomes 100.
        if (config().firstPrayerUnlocksHolyMagic) gain = Math.max(gain, Math.max(0, config().believerFaith - record.get().faith()));
        return data.addFaith(follower.getUUID(), gain);
    }

    /**
     * Requires EP of at least patronMinimumEp, one authority skill and one computational skill
     * among the learned skills.
     */
    public static boolean qualifiesAsPatron(ServerPlayer player) {
        if (TensuraEPCapability.getEP(player) < config().patronMinimumEp) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        boolean authority = false;
        boolean computation = false;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            // Because && binds tighter than ||, any Spiritron authority skill counts whether or
            // not it is mastered, while a Holy Miracle skill counts only when mastered.
            if (instance.is(HolySkillTags.SPIRITRON_AUTHORITY) || instance.is(HolySkillTags.HOLY_MIRACLE) && instance.isMastered(player)) authority = true;
            if (instance.is(HolySkillTags.COMPUTATIONAL_ABILITY)) computation = true;
        }
        return authority && computation;
    }

    /** Returns true if the player already is or now becomes a patron; false if unqualified or short of Magicule. */
    public static boolean ascendPatron(ServerPlayer player) {
        // An existing patron returns true with no qualification check and no cost.
        if (HolyFaithData.get(player.getServer()).patron(player.getUUID()).isPresent()) return true;
        if (!qualifiesAsPatron(player)) return false;
        double cost = Math.max(0.0, config().patronAscensionMagiculeCost);
        double current = TensuraPlayerCapability.getMagicule(player);
        if (current < cost) return false;
        // Magicule is deducted before the patron record is created, using capacity and authority
        // measured at this moment.
        TensuraPlayerCapability.setMagicule(player, current - cost);
        HolyFaithData.get(player.getServer()).ascendPatron(player.getUUID(), player.getGameProfile().getName(), patronGraceCapacity(player), patronAuthority(player));
        return true;
    }

    /**
     * For example, max Magicule 10000 at 0.01 plus max EP 20000 at 0.005 gives 100 + 100 = 200;
     * the total is never below 0.
     */
    public static double patronGraceCapacity(LivingEntity patron) {
        return Math.max(0.0, EnergyHelper.getMaxMagicule(patron) * config().gracePerMaximumMagicule + EnergyHelper.getMaxEP(patron) * config().gracePerMaximumEp);
    }

    public static double patronAuthority(LivingEntity patron) {
        // A minimum EP below 1 is treated as 1. For example, max EP 90000 against 10000 gives
        // ratio 9, and log10(10) × 0.25 gives authority 1.25.
        double epRatio = EnergyHelper.getMaxEP(patron) / Math.max(1.0, config().patronMinimumEp);
        double authority = 1.0 + Math.log10(1.0 + Math.max(0.0, epRatio)) * 0.25;
        SkillStorage storage = SkillAPI.getSkillsFrom(patron);
        if (storage != null) for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            // Each Spiritron authority skill adds 0.20 if mastered and 0.10 if not.
            if (instance.is(HolySkillTags.SPIRITRON_AUTHORITY)) authority += instance.isMastered(patron) ? 0.20 : 0.10;
        }
        return authority;
    }

    /**
     * Starts at 1 and adds 20 per mastered and 10 per unmastered computational skill. One of each
     * gives 31, and no skill storage gives 1.
     */
    public static double personalComputation(LivingEntity entity) {
        double computation = 1.0;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) return computation;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (!instance.is(HolySkillTags.COMPUTATIONAL_ABILITY)) continue;
            computation += instance.isMastered(entity) ? 20.0 : 10.0;
        }
        return computation;
    }

    public static void refreshFollower(LivingEntity follower) {
        MinecraftServer server = follower.getServer();
        if (server == null) return;
        ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(follower.getType());
        // Stores the current name, entity type, computation and game time, so the values that
        // networkComputation later reads stay current.
        HolyFaithData.get(server).updateFollower(follower.getUUID(), follower.getName().getString(), entityType.toString(), personalComputation(follower), follower.level().getGameTime());
    }

    /**
     * Does nothing for non-patrons. A patron who no longer qualifies is marked inactive, which
     * makes deityExists false for that key, and gets no stat update or Grace.
     */
    public static void refreshPatron(ServerPlayer player) {
        HolyFaithData data = HolyFaithData.get(player.getServer());
        if (data.patron(player.getUUID()).isEmpty()) return;
        boolean active = qualifiesAsPatron(player);
        data.setPatronActive(player.getUUID(), active);
        if (!active) return;

        double capacity = patronGraceCapacity(player);
        data.updatePatronStats(player.getUUID(), capacity, patronAuthority(player));
        // Regenerates capacity times the configured percentage on each call; for example, 200 ×
        // 0.01 gives 2.
        data.regeneratePatronGrace(player.getUUID(), capacity * Math.max(0.0, config().graceRegenerationPercentPerSecond));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // System Grace regenerates once per second.
        if (event.getServer().getTickCount() % 20 == 0) regenerateSystemDeities(event.getServer());
    }

    /**
     * Disabled deities are skipped, and each deity's capacity is passed as the cap on its Grace.
     */
    public static void regenerateSystemDeities(MinecraftServer server) {
        HolyFaithData data = HolyFaithData.get(server);
        for (HolyDeityDefinition deity : HolyDeityRegistry.all()) {
            if (!deity.enabled() || data.isSystemDeityDisabled(deity.id())) continue;
            data.regenerateSystemGrace(deity.id().toString(), deity.graceRegeneration(), deity.graceCapacity());
        }
    }

    /**
     * Sums the computation of every follower at Believer or above whose faith reaches the key,
     * directly or through a chain of patrons. Each follower counts at least 1. The square root
     * damps growth: computations 1, 1, 1 and 22 total 25, giving 5 × scale.
     */
    public static double networkComputation(MinecraftServer server, String deityKey) {
        HolyFaithData data = HolyFaithData.get(server);
        double total = 0.0;
        for (HolyFaithData.FollowerRecord follower : data.followers()) {
            if (HolyFaithRank.fromFaith(follower.faith(), faithThresholds()).ordinal() < HolyFaithRank.BELIEVER.ordinal()) continue;
            if (!flowsTo(data, follower.deityKey(), deityKey, new HashSet<>())) continue;
            total += Math.max(1.0, follower.computation());
        }
        return Math.max(0.0, config().networkComputationScale) * Math.sqrt(total);
    }

    /**
     * Follows the patron's own follower record to that patron's deity. The visited set ends loops,
     * and a system key or a patron with no record ends the chain as false.
     */
    private static boolean flowsTo(HolyFaithData data, String cursor, String target, Set<String> visited) {
        if (target.equals(cursor)) return true;
        if (!visited.add(cursor)) return false;
        Optional<UUID> patronId = HolyFaithData.playerPatronId(cursor);
        if (patronId.isEmpty()) return false;
        return data.follower(patronId.get()).map(record -> flowsTo(data, record.deityKey(), target, visited)).orElse(false);
    }

    public static Optional<HolyDeityDefinition> systemDefinition(String deityKey) {
        // Patron keys yield empty even if the same string would resolve in the registry.
        return HolyFaithData.playerPatronId(deityKey).isPresent() ? Optional.empty() : HolyDeityRegistry.resolve(deityKey);
    }

    public static double availableGrace(MinecraftServer server, String deityKey) {
        // Patron keys pass a capacity of 0 here.
        double capacity = systemDefinition(deityKey).map(HolyDeityDefinition::graceCapacity).orElse(0.0);
        return HolyFaithData.get(server).grace(deityKey, capacity);
    }

    public static double deityAuthority(MinecraftServer server, String deityKey) {
        Optional<UUID> patronId = HolyFaithData.playerPatronId(deityKey);
        // A missing patron record or an unknown key gives authority 0.
        if (patronId.isPresent()) return HolyFaithData.get(server).patron(patronId.get()).map(HolyFaithData.PatronRecord::authority).orElse(0.0);
        return systemDefinition(deityKey).map(HolyDeityDefinition::authority).orElse(0.0);
    }

    public static boolean consumeGrace(MinecraftServer server, String deityKey, double amount) {
        double capacity = systemDefinition(deityKey).map(HolyDeityDefinition::graceCapacity).orElse(0.0);
        return HolyFaithData.get(server).consumeGrace(deityKey, amount, capacity);
    }

    /**
     * Patron Grace is refunded through regeneratePatronGrace, and system Grace is capped at the
     * deity's capacity. A key that is neither is ignored.
     */
    public static void refundGrace(MinecraftServer server, String deityKey, double amount) {
        Optional<UUID> patronId = HolyFaithData.playerPatronId(deityKey);
        if (patronId.isPresent()) HolyFaithData.get(server).regeneratePatronGrace(patronId.get(), amount);
        else systemDefinition(deityKey).ifPresent(definition -> HolyFaithData.get(server).regenerateSystemGrace(deityKey, amount, definition.graceCapacity()));
    }

    public static Optional<String> deityOf(MinecraftServer server, UUID followerId) {
        return HolyFaithData.get(server).follower(followerId).map(HolyFaithData.FollowerRecord::deityKey);
    }

    public static void consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Negative amounts count as 0, and Magicule never drops below 0. The storage is then
        // marked dirty so that the change is kept.
        existence.setMagicule(Math.max(0.0, existence.getMagicule() - Math.max(0.0, amount)));
        existence.markDirty();
    }
}
