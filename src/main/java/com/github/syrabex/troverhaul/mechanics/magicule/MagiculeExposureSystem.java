/*
 * Tracks how ambient and leaked magicule density affects living entities on the server and applies
 * the results. `tick` runs once per second per entity. It samples a `DensitySnapshot` from chunk
 * magicules, saved environment pressure and nearby leaking entities. It then advances per-entity
 * contamination, load and deficit values stored in persistent NBT, and turns them into
 * regeneration, potion effects and soul-scatter damage. Strong entities also leak magicules into
 * the environment and can pay spiritual health each second to suppress that leak. A per-level
 * `LeakageIndex`, rebuilt at most once per game second, lets every entity look up nearby leak
 * sources without its own entity scan. The public snapshot records and the cleanse and contaminate
 * helpers expose the same state to callers outside the class.
 */
package com.github.syrabex.troverhaul.mechanics.magicule;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.TensuraDamageSources;
import com.github.syrabex.troverhaul.compatibility.MagiculeDensityGamerules;
import com.github.syrabex.troverhaul.config.MagiculeDensityConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.AreaMagiculeHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.chunk.ChunkStorage;
import io.github.manasmods.tensura.storage.chunk.IChunk;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Static-only holder: all exposure state lives under the `ROOT` compound in each entity's
 * persistent data, plus the per-level leakage cache.
 */
public final class MagiculeExposureSystem {
    /**
     * Key of the compound in the entity's persistent data that holds every exposure value below.
     * Renaming it orphans data already saved on entities.
     */
    private static final String ROOT = "Troverhaul.MagiculeExposure";
    private static final String LOAD = "Load";
    private static final String CONTAMINATION = "Contamination";
    private static final String DEFICIT = "Deficit";
    private static final String LAST_TIER = "LastTier";
    private static final String SUPPRESSED = "Suppressed";
    private static final String LAST_SUPPRESSED_MAGICULES = "LastSuppressedMagicules";
    private static final String LAST_SUPPRESSION_DRAIN = "LastSuppressionDrain";
    private static final String LAST_PRESSURE_SOURCE_UUID = "LastPressureSourceUuid";
    private static final String LAST_PRESSURE_SOURCE_NAME = "LastPressureSourceName";
    private static final String LAST_PRESSURE_SOURCE_TICK = "LastPressureSourceTick";
    /**
     * List of per-context self density credits. Each entry is keyed by the dimension, biome and
     * layer strings below and carries a density that decays each second.
     */
    private static final String SELF_CONTEXT_CREDITS = "SelfContextCredits";
    private static final String SELF_CONTEXT_DIMENSION = "Dim";
    private static final String SELF_CONTEXT_BIOME = "Biome";
    private static final String SELF_CONTEXT_LAYER = "Layer";
    private static final String SELF_CONTEXT_DENSITY = "Density";
    /**
     * Compound in persistent data that, when it carries the `magicule_source_override` flag,
     * replaces the entity's real magicule count as a leak source.
     */
    private static final String IMITATION_ACTIVE_FORM = "ImitationCoreAPI.ActiveForm";
    /**
     * Cap on stored self-context credits. When exceeded, the entries with the smallest density are
     * dropped first.
     */
    private static final int MAX_SELF_CONTEXT_CREDIT_ENTRIES = 64;
    // Raw area magicules are divided by this to give density.
    private static final double AREA_MAGICULE_DENSITY_SCALE = 1_000.0;
    /**
     * Multiplier on the log10 term of leaked density. For example, 900,000 emitted magicules give
     * log10(1 + 9) × 2 = 2.0 at the source.
     */
    private static final double LEAKED_DENSITY_SCALE = 2.0;
    /**
     * Scales sqrt(emitted) before dividing by 1,000 to get the pressure an entity adds to its
     * environment each second.
     */
    private static final double ENVIRONMENT_LEAKAGE_SCALE = 0.8;
    /**
     * Upper clamp on that per-second environment addition. It is reached once sqrt(emitted) × 0.8
     * / 1,000 hits 25, i.e. about 9.8e8 emitted magicules.
     */
    private static final double MAX_ENVIRONMENT_PRESSURE_PER_SECOND = 25.0;
    /**
     * Largest leak radius in blocks. It also sizes the search box in `sourcesNear` and the chunk
     * ring scanned by `LeakageIndex.nearby`.
     */
    private static final double MAX_LEAKAGE_RADIUS = 64.0;
    /**
     * Floor on the per-second decay of self credits, so credits still shrink when the area's
     * regeneration rate is zero.
     */
    private static final double MIN_SELF_CREDIT_DECAY_PER_SECOND = 0.02;
    /**
     * Suppression drain is configured per billion magicules, so suppressible magicules are divided
     * by this before the config rate is applied.
     */
    private static final double DEFAULT_SUPPRESSION_DIVISOR = 1_000_000_000.0;
    /**
     * Limit on entries returned by `sourcesNear` after sorting by density.
     */
    private static final int MAX_SOURCE_RESULTS = 8;
    /**
     * Leak radius in chunks: ceil(64 / 16) = 4. `nearby` therefore scans a 9 × 9 chunk square
     * around the target.
     */
    private static final int MAX_LEAKAGE_CHUNK_RADIUS = (int) Math.ceil(MAX_LEAKAGE_RADIUS / 16.0);
    /**
     * Cached leakage index per level. Indexes of levels from an earlier server are dropped when a
     * level of the current server rebuilds its index.
     */
    private static final Map<ServerLevel, LeakageIndex> LEAKAGE_INDEXES = new WeakHashMap<>();

    /**
     * Not instantiable; every member is static.
     */
    private MagiculeExposureSystem() {
    }

    /**
     * Reads the config from the registry on each call, so changed config values take effect on the
     * next tick.
     */
    private static MagiculeDensityConfig config() {
        return ConfigRegistry.getConfig(MagiculeDensityConfig.class);
    }

    /**
     * Per-entity update, expected to be called every game tick. It runs the full pipeline only on
     * server-side, living entities at every 20th tick of their own `tickCount`, so all rates below
     * are per second.
     */
    public static void tick(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide() || !entity.isAlive() || entity.tickCount % 20 != 0) {
            return;
        }
        // With the feature turned off by gamerule, stored values only decay through
        // `clearExposure`; nothing is accumulated.
        if (!isEnabled(entity.level())) {
            clearExposure(entity);
            return;
        }
        MagiculeDensityConfig config = config();
        // Suppression is drained first, so a failed drain clears `SUPPRESSED` before the leak
        // below uses it, and that entity then leaks unsuppressed in this same second.
        if (entity instanceof ServerPlayer player) {
            drainSuppression(player);
        }
        // Credit decay and environment leaking run for every living entity, including villagers or
        // animals that the exposure check below excludes.
        decaySelfContextCredits(entity, config);
        if (config.enableChunkContamination) {
            contaminateEnvironmentFromLeak(entity, config);
        }
        // Entities excluded from exposure still leak into the environment but have their load and
        // contamination wound down.
        if (!config.enableMagiculeExposure || !isExposureSubject(entity, config)) {
            clearExposure(entity);
            return;
        }
        // The profile is resolved from race and tags on each sample, so a race change takes effect
        // within a second.
        ExposureProfile profile = profile(entity);
        DensitySnapshot density = densityAt(entity);
        CompoundTag tag = root(entity);
        // Records the strongest pressure source on the tag before damage is applied, so
        // `creditedMagiculeSource` can still attribute a kill after the source leaves.
        rememberPressureSource(entity, tag, density);
        applyAmbientMagiculeRegeneration(entity, profile, density, config);
        // Contamination is updated first because the load step uses density plus the new
        // contamination as its effective pressure.
        double contamination = updateContamination(tag.getDouble(CONTAMINATION), density.totalDensity(),
                profile, config);
        double load = updateLoad(tag.getDouble(LOAD),
                density.totalDensity() + contamination, profile, config);
        // When starvation is disabled, deficit is stored as 0 on every sample, not just frozen.
        double deficit = config.enableMonsterStarvation
                ? updateDeficit(entity, tag.getDouble(DEFICIT), density.totalDensity(), profile, config)
                : 0.0;
        // Tier comes from load alone. Deficit causes separate symptoms in `applySymptoms`.
        int tier = exposureTier(load);
        tag.putDouble(CONTAMINATION, contamination);
        tag.putDouble(LOAD, load);
        tag.putDouble(DEFICIT, deficit);
        // Writes the compound back under `ROOT` after updating it, so the values persist whether
        // or not `root` returned the stored instance.
        entity.getPersistentData().put(ROOT, tag);

        // Symptoms run before the tier notice. `notifyTierChange` compares against `LAST_TIER`
        // from the previous sample and then overwrites it.
        applySymptoms(entity, profile, density, load, deficit, tier, config);
        notifyTierChange(entity, tag, tier, deficit);
    }

    /**
     * Read-only check: unlike `root`, it never creates the `ROOT` compound, and it returns false
     * for a null entity or one with no stored data.
     */
    public static boolean isSuppressed(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return data.contains(ROOT, Tag.TAG_COMPOUND) && data.getCompound(ROOT).getBoolean(SUPPRESSED);
    }

    /**
     * Delegates to the gamerule check, so the whole system can be toggled per world.
     */
    public static boolean isEnabled(Level level) {
        return MagiculeDensityGamerules.enabled(level);
    }

    /**
     * Turns suppression on or off for a player and reports the outcome in chat. Returns false when
     * the gamerule is off, or when enabling is requested but there is nothing above the leak
     * threshold to suppress.
     */
    public static boolean setSuppressed(ServerPlayer player, boolean suppressed) {
        if (!isEnabled(player.level())) {
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.disabled")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        CompoundTag tag = root(player);
        // Enabling needs a positive suppressible amount. Disabling is always allowed, even at
        // zero.
        if (suppressed && suppressibleMagicules(player) <= 0.0) {
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.suppression.no_need")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        tag.putBoolean(SUPPRESSED, suppressed);
        player.getPersistentData().put(ROOT, tag);

        // Enabling drains once right away, so the chat message shows the amount and drain just
        // written by `drainSuppression`. That first drain can itself fail and switch suppression
        // back off.
        if (suppressed) {
            drainSuppression(player);
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.suppression.enabled",
                            formatMagicules(tag.getDouble(LAST_SUPPRESSED_MAGICULES)),
                            formatDecimal(tag.getDouble(LAST_SUPPRESSION_DRAIN)))
                    .withStyle(ChatFormatting.AQUA));
        } else {
            // Disabling zeroes the last-drain figures so snapshots stop reporting an active cost.
            tag.putDouble(LAST_SUPPRESSED_MAGICULES, 0.0);
            tag.putDouble(LAST_SUPPRESSION_DRAIN, 0.0);
            player.getPersistentData().put(ROOT, tag);
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.suppression.disabled")
                    .withStyle(ChatFormatting.GRAY));
        }
        return true;
    }

    /**
     * Flips the stored flag. A missing `ROOT` reads as not suppressed, so the first toggle tries
     * to enable.
     */
    public static boolean toggleSuppression(ServerPlayer player) {
        return setSuppressed(player, !isSuppressed(player));
    }

    /**
     * Builds a read-only view for display. It creates `ROOT` if missing and recomputes density,
     * but advances no stored values.
     */
    public static Snapshot snapshot(LivingEntity entity) {
        CompoundTag tag = root(entity);
        DensitySnapshot density = densityAt(entity);
        return new Snapshot(density.totalDensity(), density.areaMagicules(), density.areaMaxMagicules(),
                density.environmentDensity(), density.context().display(), density.selfDensityCredit(),
                density.leakedDensity(), tag.getDouble(CONTAMINATION), tag.getDouble(LOAD), tag.getDouble(DEFICIT),
                sourceMagicules(entity), suppressibleMagicules(entity), tag.getDouble(LAST_SUPPRESSION_DRAIN),
                isSuppressed(entity), profile(entity).name());
    }

    /**
     * Area view for the entity's chunk: chunk coordinates are block coordinates shifted right by
     * 4, e.g. block x = -1 gives chunk -1.
     */
    public static AreaSnapshot areaSnapshot(LivingEntity entity) {
        DensitySnapshot density = densityAt(entity);
        int chunkX = SectionPos.blockToSectionCoord(entity.blockPosition().getX());
        int chunkZ = SectionPos.blockToSectionCoord(entity.blockPosition().getZ());
        return new AreaSnapshot(entity.level().dimension().location().toString(), chunkX, chunkZ,
                density.context().biome().toString(), density.context().layer(),
                density.totalDensity(), densityTierName(density.totalDensity()),
                density.areaMagicules(), density.areaMaxMagicules(), density.environmentDensity(),
                AreaMagiculeHelper.getMagiculeRegenerationRate(entity),
                density.selfDensityCredit(), density.leakedDensity());
    }

    /**
     * Reports the profile before the native adjustment is applied for the name, tolerance and
     * need, yet also reports whether the native variant would apply in the current dimension.
     */
    public static ProfileSnapshot profileSnapshot(LivingEntity entity) {
        ExposureProfile profile = profile(entity);
        CompoundTag tag = root(entity);
        return new ProfileSnapshot(profile.name(), profile.tolerance(), profile.magiculeNeed(),
                profile.metabolizesMagicules(),
                isNativeToCurrentDimension(entity, race(entity), profile),
                tag.getDouble(CONTAMINATION), tag.getDouble(LOAD), tag.getDouble(DEFICIT));
    }

    /**
     * Lists living, non-spectator entities within 64 blocks of the target's bounding box that leak
     * or press on it, recomputing each one's magicules directly rather than using the cached
     * index.
     */
    public static List<SourceSnapshot> sourcesNear(LivingEntity target) {
        List<SourceSnapshot> sources = new ArrayList<>();
        AABB area = target.getBoundingBox().inflate(MAX_LEAKAGE_RADIUS);
        for (LivingEntity source : target.level()
                .getEntitiesOfClass(LivingEntity.class, area,
                        entity -> entity != target && entity.isAlive() && !entity.isSpectator())) {
            double magicules = sourceMagicules(source);
            double leakedMagicules = leakingMagicules(source, magicules, config());
            double density = leakedDensity(source, target);
            // A source is kept if it emits anything, even when it is out of its own radius and
            // contributes 0 density to this target.
            if (density <= 0.0 && leakedMagicules <= 0.0) {
                continue;
            }
            ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
            sources.add(new SourceSnapshot(source.getDisplayName().getString(),
                    typeId == null ? "unknown" : typeId.toString(), Math.sqrt(source.distanceToSqr(target)),
                    magicules, leakedMagicules, density, isSuppressed(source)));
        }
        // Strongest density first. The result is then cut to `MAX_SOURCE_RESULTS` and returned as
        // an unmodifiable copy.
        sources.sort(Comparator.comparingDouble(SourceSnapshot::density).reversed());
        if (sources.size() > MAX_SOURCE_RESULTS) {
            return List.copyOf(sources.subList(0, MAX_SOURCE_RESULTS));
        }
        return List.copyOf(sources);
    }

    /**
     * Cleanses an area and returns a combined count: environment entries changed, chunks lowered
     * and every living entity in the box. Chunks are reduced toward their own max magicules, and
     * entity values by fixed amounts.
     */
    public static int cleanse(ServerLevel level, BlockPos center, int radius) {
        // Negative radii act as 0. Radius 40 gives chunk radius 2, a 5 × 5 square of chunks around
        // the center chunk.
        int chunkRadius = Math.max(0, SectionPos.blockToSectionCoord(Math.max(0, radius)));
        int centerChunkX = SectionPos.blockToSectionCoord(center.getX());
        int centerChunkZ = SectionPos.blockToSectionCoord(center.getZ());
        // The environment data removes 50.0 pressure within the radius first, and its affected
        // count seeds the total.
        int affected = MagiculeEnvironmentData.get(level)
                .cleanse(level, center, radius, 50.0, config());
        // Per-chunk removal in raw magicules, equal to 50 density at the 1,000 scale.
        double amount = 50_000.0;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                ChunkStorage chunk = TensuraStorages.getChunkFrom(level.getChunk(chunkX, chunkZ));
                if (chunk == null) {
                    continue;
                }
                double current = ((IChunk) chunk).getMagicule();
                double target = Math.max(0.0, ((IChunk) chunk).getMaxMagicule());
                // A chunk never drops below its max (floored at 0), and only chunks actually
                // lowered are counted. For example, current 120,000 and max 100,000 gives 100,000.
                double next = Math.max(target, current - amount);
                if (next < current) {
                    ((IChunk) chunk).setMagicule(next);
                    ((IChunk) chunk).markDirty();
                    affected++;
                }
            }
        }
        // Entities are taken from a cube of half-size `radius` around the center block, not the
        // chunk square, so the two areas can differ.
        AABB box = new AABB(center).inflate(radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            CompoundTag tag = root(entity);
            tag.putDouble(CONTAMINATION, Math.max(0.0, tag.getDouble(CONTAMINATION) - 50.0));
            tag.putDouble(LOAD, Math.max(0.0, tag.getDouble(LOAD) - 50.0));
            tag.putDouble(DEFICIT, Math.max(0.0, tag.getDouble(DEFICIT) - 15.0));
            entity.getPersistentData().put(ROOT, tag);
            affected++;
        }
        // The total can count one position several times across the three passes; it is a measure
        // of work done, not of distinct targets.
        return affected;
    }

    /**
     * Lowers contamination and load by the same amount, with negatives treated as 0 and results
     * floored at 0. Deficit is left alone. Returns true if either value fell.
     */
    public static boolean cleanseEntity(LivingEntity entity, double amount) {
        CompoundTag tag = root(entity);
        double oldContamination = tag.getDouble(CONTAMINATION);
        double oldLoad = tag.getDouble(LOAD);
        double clean = Math.max(0.0, amount);
        tag.putDouble(CONTAMINATION, Math.max(0.0, oldContamination - clean));
        tag.putDouble(LOAD, Math.max(0.0, oldLoad - clean));
        entity.getPersistentData().put(ROOT, tag);
        return tag.getDouble(CONTAMINATION) < oldContamination || tag.getDouble(LOAD) < oldLoad;
    }

    /**
     * Adds environment pressure at a position from a raw magicule amount. The amount is turned
     * into density (÷1,000) for storage, and the value returned by `addPressure` is scaled back
     * (×1,000) into magicule units.
     */
    public static double contaminate(ServerLevel level, BlockPos center, double amount) {
        MagiculeDensityConfig config = config();
        // Negative amounts are clamped to 0, so this path only ever adds pressure.
        double pressure = areaMagiculeDensity(Math.max(0.0, amount));
        MagiculeEnvironmentData.Context context = MagiculeEnvironmentData.context(level, center);
        return MagiculeEnvironmentData.get(level)
                .addPressure(level, context, center, pressure, null, "", config)
                * AREA_MAGICULE_DENSITY_SCALE;
    }

    /**
     * Compact label with three decimals and a B/M/K suffix. For example, 2,500,000 gives "2.500M"
     * and 999.5 gives "999.500". Negative values fall through to the plain decimal form.
     */
    public static String formatMagicules(double value) {
        if (value >= 1_000_000_000.0) {
            return formatDecimal(value / 1_000_000_000.0) + "B";
        }
        if (value >= 1_000_000.0) {
            return formatDecimal(value / 1_000_000.0) + "M";
        }
        if (value >= 1_000.0) {
            return formatDecimal(value / 1_000.0) + "K";
        }
        return formatDecimal(value);
    }

    /**
     * Uses `Locale.ROOT` so the decimal separator is always a dot, whatever the server locale.
     */
    public static String formatDecimal(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Charges a suppressing player spiritual health in proportion to suppressible magicules. When
     * the charge cannot be paid, suppression ends instead of taking the player to zero.
     */
    private static void drainSuppression(ServerPlayer player) {
        MagiculeDensityConfig config = config();
        CompoundTag tag = root(player);
        if (!tag.getBoolean(SUPPRESSED)) {
            return;
        }
        double suppressedMagicules = suppressibleMagicules(player);
        // For example, 2e9 suppressible magicules at 5 per billion give a drain of 10, and a
        // controlled-suppression multiplier of 0.5 lowers it to 5. Negative config rates act as 0.
        double drain = suppressedMagicules / DEFAULT_SUPPRESSION_DIVISOR
                * Math.max(0.0, config.suppressionDrainPerBillion);
        // `hasControlledSuppression` is true when the player has any of five perception-type
        // skills. Their drain is multiplied by the controlled multiplier.
        if (hasControlledSuppression(player)) {
            drain *= Math.max(0.0, config.controlledSuppressionDrainMultiplier);
        }
        tag.putDouble(LAST_SUPPRESSED_MAGICULES, suppressedMagicules);
        tag.putDouble(LAST_SUPPRESSION_DRAIN, drain);
        player.getPersistentData().put(ROOT, tag);
        // The drain figures are recorded before this check, so creative players and zero-drain
        // cases still show the would-be cost without paying it.
        if (player.isCreative() || drain <= 0.0) {
            return;
        }
        double shp = TensuraEPCapability.getSpiritualHealth(player);
        // Drain equal to or above current spiritual health cancels suppression rather than
        // reducing it to zero or below.
        if (shp <= drain) {
            tag.putBoolean(SUPPRESSED, false);
            tag.putDouble(LAST_SUPPRESSED_MAGICULES, 0.0);
            tag.putDouble(LAST_SUPPRESSION_DRAIN, 0.0);
            player.getPersistentData().put(ROOT, tag);
            player.sendSystemMessage(Component.translatable("troverhaul.magicules.suppression.failed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        TensuraEPCapability.setSpiritualHealth(player, shp - drain);
    }

    /**
     * Gathers every density input at the entity's block position. Area magicules and saved
     * environment pressure form the area density, and leak sources from the cached index are added
     * as leaked density. The strongest single contributor is tracked for kill credit.
     */
    private static DensitySnapshot densityAt(LivingEntity target) {
        Level level = target.level();
        double areaMagicules = AreaMagiculeHelper.getMagicule(target, true);
        double areaMaxMagicules = AreaMagiculeHelper.getMaxMagicule(target, true);
        // On the client there is no saved environment data, so a fallback context ("unknown"
        // biome, "surface" layer) and an all-zero pressure snapshot are used.
        MagiculeEnvironmentData.Context context = level instanceof ServerLevel serverLevel
                ? MagiculeEnvironmentData.context(serverLevel, target.blockPosition())
                : new MagiculeEnvironmentData.Context(level.dimension().location(),
                        ResourceLocation.withDefaultNamespace("unknown"), "surface");
        MagiculeEnvironmentData.PressureSnapshot environment = level instanceof ServerLevel serverLevel
                ? MagiculeEnvironmentData.get(serverLevel).pressureAt(serverLevel, context,
                        target.blockPosition(), target.getUUID(), config())
                : new MagiculeEnvironmentData.PressureSnapshot(0.0, 0.0, null, "", 0.0);
        double environmentDensity = environment.pressure();
        // Self credit combines pressure the entity put into its own environment with stored
        // self-context credits. It is carried in the snapshot but is not part of `totalDensity`.
        double selfDensityCredit = environment.selfPressure()
                + selfContextDensityCredit(target, context);
        // For example, 30,000 area magicules give 30 density, and with 5 environment pressure the
        // area density is 35. Floored at 0 in case environment pressure is negative.
        double areaDensity = Math.max(0.0,
                areaMagiculeDensity(areaMagicules) + environmentDensity);
        double leakedDensity = 0.0;
        // The strongest source starts as the one the environment data recorded, and any single
        // leak source with higher density below replaces it.
        UUID strongestSourceId = environment.sourceId();
        String strongestSourceName = environment.sourceName();
        double strongestSourcePressure = environment.sourcePressure();
        // Only server levels have an index; client-side snapshots see no leak sources.
        List<LeakSource> nearbySources = level instanceof ServerLevel serverLevel
                ? leakageIndex(serverLevel).nearby(target)
                : List.of();
        // The index lists sources by chunk, so it includes the target itself if it leaks. It is
        // skipped so an entity never raises its own leaked density.
        for (LeakSource source : nearbySources) {
            if (source.entity() == target) {
                continue;
            }
            double sourceDensity = leakedDensity(source, target);
            leakedDensity += sourceDensity;
            // Strict greater-than: on a tie the earlier source, or the environment's recorded
            // source, keeps the credit.
            if (sourceDensity > strongestSourcePressure) {
                strongestSourcePressure = sourceDensity;
                strongestSourceId = source.entity().getUUID();
                strongestSourceName = source.entity().getDisplayName().getString();
            }
        }
        return new DensitySnapshot(areaMagicules, areaMaxMagicules, areaDensity, environmentDensity,
                selfDensityCredit, leakedDensity, context, strongestSourceId, strongestSourceName,
                strongestSourcePressure);
    }

    /**
     * Converts raw magicules to density at 1,000 per unit, never below zero.
     */
    private static double areaMagiculeDensity(double areaMagicules) {
        return Math.max(0.0, areaMagicules / AREA_MAGICULE_DENSITY_SCALE);
    }

    /**
     * Direct leak computation for one source and target, used by `sourcesNear`. It reads current
     * magicules and config, whereas the `LeakSource` overload uses values cached in the index.
     */
    private static double leakedDensity(LivingEntity source, LivingEntity target) {
        double magicules = sourceMagicules(source);
        double emitted = leakingMagicules(source, magicules, config());
        if (emitted <= 0.0) {
            return 0.0;
        }
        // Radius is 0 at or below the leak threshold, so sources that emit nothing are turned away
        // at the `emitted` check just above.
        double radius = leakageRadius(magicules);
        double distance = Math.sqrt(source.distanceToSqr(target));
        if (distance > radius) {
            return 0.0;
        }
        // Quadratic falloff: at half the radius, falloff is 0.5 and the density is a quarter of
        // its peak. At the edge it reaches 0.
        double falloff = 1.0 - (distance / radius);
        // Logarithmic in emitted magicules, so 900,000 gives 2.0 but 9,900,000 only gives 4.0.
        double density = Math.log10(1.0 + emitted / 100_000.0) * LEAKED_DENSITY_SCALE;
        return density * falloff * falloff;
    }

    /**
     * Same formula as above, but emitted amount and radius come from the index snapshot and only
     * distance is current. Values may be up to a second old.
     */
    private static double leakedDensity(LeakSource source, LivingEntity target) {
        double distance = Math.sqrt(source.entity().distanceToSqr(target));
        if (distance > source.radius()) {
            return 0.0;
        }
        double falloff = 1.0 - (distance / source.radius());
        double density = Math.log10(1.0 + source.emittedMagicules() / 100_000.0) * LEAKED_DENSITY_SCALE;
        return density * falloff * falloff;
    }

    /**
     * Returns the per-level index of leak sources grouped by chunk. It is shared by every entity
     * in the level for one game second and rebuilt from a scan of all entities when the second
     * changes.
     */
    private static LeakageIndex leakageIndex(ServerLevel level) {
        // Game time divided by 20 names the current second. Every caller in the same second gets
        // the same cached index.
        long sampleSecond = level.getGameTime() / 20L;
        LeakageIndex cached = LEAKAGE_INDEXES.get(level);
        // Rebuilding needs a full pass over `getAllEntities`, so the cache keeps that cost to one
        // pass per level per second.
        if (cached != null && cached.sampleSecond() == sampleSecond) {
            return cached;
        }
        Map<Long, List<LeakSource>> sourcesByChunk = new HashMap<>();
        MagiculeDensityConfig config = config();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof LivingEntity source) || !source.isAlive() || source.isSpectator()) {
                continue;
            }
            double magicules = sourceMagicules(source);
            double emitted = leakingMagicules(source, magicules, config);
            double radius = leakageRadius(magicules);
            if (emitted <= 0.0 || radius <= 0.0) {
                continue;
            }
            long chunkKey = chunkKey(SectionPos.blockToSectionCoord(source.blockPosition().getX()),
                    SectionPos.blockToSectionCoord(source.blockPosition().getZ()));
            sourcesByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>())
                    .add(new LeakSource(source, emitted, radius));
        }
        LeakageIndex rebuilt = new LeakageIndex(sampleSecond, sourcesByChunk);
        // Stale entries are pruned before the new one is stored, so indexes of levels from a
        // different server instance are released.
        LEAKAGE_INDEXES.keySet().removeIf(cachedLevel -> cachedLevel.getServer() != level.getServer());
        LEAKAGE_INDEXES.put(level, rebuilt);
        return rebuilt;
    }

    /**
     * Packs chunk X into the high 32 bits and chunk Z into the low 32. Z is masked so a negative
     * value does not sign-extend over X; for example, (1, -1) gives 0x00000001_FFFFFFFF.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }

    /**
     * Radius in blocks grows with log10 of magicules. For example, 1,000,000 gives 8 +
     * log10(1,001) × 6 ≈ 26. Results are clamped to 12–64, and entities at or below the leak
     * threshold get 0.
     */
    private static double leakageRadius(double magicules) {
        double threshold = Math.max(0.0, config().magiculeLeakThreshold);
        if (magicules <= threshold) {
            return 0.0;
        }
        // The 12-block floor means any entity just over the threshold still reaches 12 blocks, and
        // 64 needs about 2.1e12 magicules.
        return Mth.clamp(8.0 + Math.log10(1.0 + magicules / 1_000.0) * 6.0, 12.0,
                MAX_LEAKAGE_RADIUS);
    }

    /**
     * Emitted magicules are those above the leak threshold. Suppression cuts them to a configured
     * percentage, which differs for entities with controlled-suppression skills.
     */
    private static double leakingMagicules(LivingEntity source, double magicules,
            MagiculeDensityConfig config) {
        double emitted = Math.max(0.0, magicules - Math.max(0.0, config.magiculeLeakThreshold));
        if (emitted <= 0.0) {
            return 0.0;
        }
        // Percent is clamped to 0–100. For example, with 25% a suppressed source emitting
        // 4,000,000 leaks only 1,000,000.
        double leakPercent = hasControlledSuppression(source)
                ? config.suppressionLeakPercent
                : config.basicSuppressionLeakPercent;
        double leakRatio = Mth.clamp(leakPercent / 100.0, 0.0, 1.0);
        // The leak percentage only applies while `SUPPRESSED` is set; otherwise the full excess
        // leaks.
        return isSuppressed(source) ? emitted * leakRatio : emitted;
    }

    /**
     * True if the entity has any of the five listed perception or sage skills. Any error while
     * checking, such as an unregistered skill, counts as no skill.
     */
    private static boolean hasControlledSuppression(LivingEntity entity) {
        try {
            return SkillUtils.hasSkill(entity, ExtraSkills.MAGIC_SENSE.get())
                    || SkillUtils.hasSkill(entity, ExtraSkills.UNIVERSAL_PERCEPTION.get())
                    || SkillUtils.hasSkill(entity, ExtraSkills.ANALYTICAL_APPRAISAL.get())
                    || SkillUtils.hasSkill(entity, ExtraSkills.SAGE.get())
                    || SkillUtils.hasSkill(entity, UniqueSkills.GREAT_SAGE.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Magicules used as a leak source, which may come from an imitation override rather than the
     * entity's own pool. Never negative.
     */
    private static double sourceMagicules(LivingEntity entity) {
        Optional<Double> override = imitationSourceMagicules(entity);
        if (override.isPresent()) {
            return override.get();
        }
        return Math.max(0.0, currentMagicules(entity));
    }

    /**
     * Override read from persistent data. It applies only when the marker compound exists and its
     * boolean flag is set. The value is floored at 0.
     */
    private static Optional<Double> imitationSourceMagicules(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(IMITATION_ACTIVE_FORM, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        CompoundTag marker = data.getCompound(IMITATION_ACTIVE_FORM);
        if (!marker.getBoolean("magicule_source_override")) {
            return Optional.empty();
        }
        return Optional.of(Math.max(0.0, marker.getDouble("source_magicules")));
    }

    /**
     * Pushes part of an entity's leak into the saved environment pressure at its position, tagged
     * with its UUID and name so the environment can report it as the source.
     */
    private static void contaminateEnvironmentFromLeak(LivingEntity source,
            MagiculeDensityConfig config) {
        if (!(source.level() instanceof ServerLevel level)) {
            return;
        }
        double emitted = leakingMagicules(source, sourceMagicules(source), config);
        if (emitted <= 0.0) {
            return;
        }
        // sqrt damps large sources. For example, 1e8 emitted gives sqrt 10,000 × 0.8 / 1,000 = 8
        // per second, capped at 25.
        double addition = Mth.clamp(Math.sqrt(emitted) * ENVIRONMENT_LEAKAGE_SCALE / 1_000.0,
                0.0, MAX_ENVIRONMENT_PRESSURE_PER_SECOND);
        if (addition <= 0.0) {
            return;
        }
        MagiculeEnvironmentData.Context context = MagiculeEnvironmentData.context(level,
                source.blockPosition());
        MagiculeEnvironmentData.get(level).addPressure(level, context, source.blockPosition(),
                addition, source.getUUID(), source.getDisplayName().getString(), config);
    }

    /**
     * Raises a loaded chunk's magicules by up to `amount` and returns how much was actually added.
     * Missing chunks, chunk storage, or non-positive amounts give 0.
     */
    private static double addChunkMagicules(ServerLevel level, int chunkX, int chunkZ,
            double amount, MagiculeDensityConfig config) {
        if (amount <= 0.0 || !level.hasChunk(chunkX, chunkZ)) {
            return 0.0;
        }
        ChunkStorage chunk = TensuraStorages.getChunkFrom(level.getChunk(chunkX, chunkZ));
        if (chunk == null) {
            return 0.0;
        }
        double current = Math.max(0.0, ((IChunk) chunk).getMagicule());
        // The cap is the larger of the chunk's own max and the global chunk maximum, limited by
        // the configured contamination ceiling. For example, max 50,000, global 200,000 and
        // ceiling 150,000 give 150,000.
        double cap = Math.min(Math.max(((IChunk) chunk).getMaxMagicule(), ChunkStorage.CONFIG.maximumMagicule),
                Math.max(0.0, config.maxChunkContamination));
        double next = Math.min(cap, current + amount);
        if (next > current) {
            ((IChunk) chunk).setMagicule(next);
            ((IChunk) chunk).markDirty();
            return next - current;
        }
        return 0.0;
    }

    /**
     * Adds density to the credit entry for a dimension, biome and layer context, creating the
     * entry if none matches. Zero or negative density is ignored.
     */
    private static void rememberSelfContextDensity(LivingEntity entity,
            MagiculeEnvironmentData.Context context, double density) {
        if (density <= 0.0) {
            return;
        }
        CompoundTag tag = root(entity);
        // A missing list reads as empty, so the first credit starts a new list.
        ListTag credits = tag.getList(SELF_CONTEXT_CREDITS, Tag.TAG_COMPOUND);
        for (int i = 0; i < credits.size(); i++) {
            CompoundTag credit = credits.getCompound(i);
            if (sameContextCredit(credit, context)) {
                credit.putDouble(SELF_CONTEXT_DENSITY,
                        credit.getDouble(SELF_CONTEXT_DENSITY) + density);
                credits.set(i, credit);
                tag.put(SELF_CONTEXT_CREDITS, credits);
                entity.getPersistentData().put(ROOT, tag);
                return;
            }
        }
        // No existing entry matched this context, so a new one is appended and the list is trimmed
        // back to the cap.
        CompoundTag credit = new CompoundTag();
        credit.putString(SELF_CONTEXT_DIMENSION, context.dimension().toString());
        credit.putString(SELF_CONTEXT_BIOME, context.biome().toString());
        credit.putString(SELF_CONTEXT_LAYER, context.layer());
        credit.putDouble(SELF_CONTEXT_DENSITY, density);
        credits.add(credit);
        // Trimming can remove the entry just added if it holds the smallest density.
        trimSelfContextCredits(credits);
        tag.put(SELF_CONTEXT_CREDITS, credits);
        entity.getPersistentData().put(ROOT, tag);
    }

    /**
     * Lowers every self-context credit by one second's decay and drops entries that reach zero.
     * The list key is removed when nothing is left.
     */
    private static void decaySelfContextCredits(LivingEntity entity, MagiculeDensityConfig config) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag tag = data.getCompound(ROOT);
        if (!tag.contains(SELF_CONTEXT_CREDITS, Tag.TAG_LIST)) {
            return;
        }
        // Decay grows with the area's regeneration rate. For example, a rate of 50 gives max(0.02,
        // 0.05) = 0.05, times the decay-rate config.
        double decay = Math.max(MIN_SELF_CREDIT_DECAY_PER_SECOND,
                AreaMagiculeHelper.getMagiculeRegenerationRate(entity) / 1_000.0)
                * Math.max(0.0, config.contaminationDecayRate);
        ListTag credits = tag.getList(SELF_CONTEXT_CREDITS, Tag.TAG_COMPOUND);
        ListTag next = new ListTag();
        for (int i = 0; i < credits.size(); i++) {
            CompoundTag credit = credits.getCompound(i);
            double density = credit.getDouble(SELF_CONTEXT_DENSITY) - decay;
            if (density > 0.0) {
                credit.putDouble(SELF_CONTEXT_DENSITY, density);
                next.add(credit);
            }
        }
        // Entries at or below zero are filtered out above, so an empty list means every credit has
        // expired.
        if (next.isEmpty()) {
            tag.remove(SELF_CONTEXT_CREDITS);
        } else {
            trimSelfContextCredits(next);
            tag.put(SELF_CONTEXT_CREDITS, next);
        }
        data.put(ROOT, tag);
    }

    /**
     * Removes the smallest-density entry repeatedly until the list fits the cap. On ties the first
     * such entry goes.
     */
    private static void trimSelfContextCredits(ListTag credits) {
        while (credits.size() > MAX_SELF_CONTEXT_CREDIT_ENTRIES) {
            int smallest = 0;
            double smallestDensity = Double.MAX_VALUE;
            for (int i = 0; i < credits.size(); i++) {
                double density = credits.getCompound(i).getDouble(SELF_CONTEXT_DENSITY);
                if (density < smallestDensity) {
                    smallestDensity = density;
                    smallest = i;
                }
            }
            credits.remove(smallest);
        }
    }

    /**
     * Sums every stored credit matching the given context. Returns 0 without creating `ROOT` when
     * nothing is stored.
     */
    private static double selfContextDensityCredit(LivingEntity entity,
            MagiculeEnvironmentData.Context context) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) {
            return 0.0;
        }
        CompoundTag tag = data.getCompound(ROOT);
        if (!tag.contains(SELF_CONTEXT_CREDITS, Tag.TAG_LIST)) {
            return 0.0;
        }
        double credit = 0.0;
        ListTag credits = tag.getList(SELF_CONTEXT_CREDITS, Tag.TAG_COMPOUND);
        for (int i = 0; i < credits.size(); i++) {
            CompoundTag entry = credits.getCompound(i);
            if (sameContextCredit(entry, context)) {
                credit += entry.getDouble(SELF_CONTEXT_DENSITY);
            }
        }
        return credit;
    }

    /**
     * Contexts match on the exact string forms of dimension, biome and layer, so the same biome in
     * another dimension or layer is a separate credit.
     */
    private static boolean sameContextCredit(CompoundTag credit,
            MagiculeEnvironmentData.Context context) {
        return context.dimension().toString().equals(credit.getString(SELF_CONTEXT_DIMENSION))
                && context.biome().toString().equals(credit.getString(SELF_CONTEXT_BIOME))
                && context.layer().equals(credit.getString(SELF_CONTEXT_LAYER));
    }

    /**
     * Amount above the leak threshold, capped by the configured maximum counted. For example, 5e9
     * magicules, threshold 1e6 and cap 1e9 give 1e9.
     */
    private static double suppressibleMagicules(LivingEntity entity) {
        MagiculeDensityConfig config = config();
        return Math.min(Math.max(0.0, config.maximumSuppressedMagiculesCounted),
                Math.max(0.0, sourceMagicules(entity)
                        - Math.max(0.0, config.magiculeLeakThreshold)));
    }

    /**
     * Villagers and animals are each gated by their own config switch. Every other living entity
     * is always a subject.
     */
    private static boolean isExposureSubject(LivingEntity entity, MagiculeDensityConfig config) {
        if (!config.enableVillagerExposure && entity instanceof Villager) {
            return false;
        }
        return config.enableAnimalExposure || !(entity instanceof Animal);
    }

    /**
     * Winds stored values down by 2 per call and zeroes deficit outright. Entities with no stored
     * data are left without a `ROOT` compound.
     */
    private static void clearExposure(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag tag = data.getCompound(ROOT);
        tag.putDouble(LOAD, Math.max(0.0, tag.getDouble(LOAD) - 2.0));
        tag.putDouble(CONTAMINATION, Math.max(0.0, tag.getDouble(CONTAMINATION) - 2.0));
        tag.putDouble(DEFICIT, 0.0);
        data.put(ROOT, tag);
    }

    /**
     * Display names for the seven density tiers; tier 6 and above falls to "catastrophic".
     */
    private static String densityTierName(double density) {
        return switch (densityTier(density)) {
            case 0 -> "trace";
            case 1 -> "low";
            case 2 -> "dense";
            case 3 -> "heavy";
            case 4 -> "saturated";
            case 5 -> "corruptive";
            default -> "catastrophic";
        };
    }

    /**
     * Thresholds are checked from highest down. For example, density 40 is not ≥ 90 but is ≥ 35,
     * giving tier 3, "heavy".
     */
    private static int densityTier(double density) {
        if (density >= 250.0) {
            return 6;
        }
        if (density >= 150.0) {
            return 5;
        }
        if (density >= 90.0) {
            return 4;
        }
        if (density >= 35.0) {
            return 3;
        }
        if (density >= 10.0) {
            return 2;
        }
        if (density >= 2.0) {
            return 1;
        }
        return 0;
    }

    /**
     * Contamination gains pressure × rate and loses the profile's purge × decay config each
     * second, kept within 0–200. For example, a human at pressure 20 with decay 1.0 goes from 0 to
     * 20 × 0.035 − 0.45 = 0.25.
     */
    private static double updateContamination(double contamination, double pressure,
            ExposureProfile profile, MagiculeDensityConfig config) {
        double next = contamination + pressure * profile.contaminationRate();
        next -= profile.contaminationPurge() * Math.max(0.0, config.contaminationDecayRate);
        return Mth.clamp(next, 0.0, 200.0);
    }

    /**
     * Load only grows while effective pressure exceeds tolerance, and otherwise recovers. For
     * example, a human at 20.25 pressure gets overload 17.25, adding 17.25 × 0.18 ≈ 3.1 per
     * second, up to 200.
     */
    private static double updateLoad(double load, double effectivePressure,
            ExposureProfile profile, MagiculeDensityConfig config) {
        double overload = effectivePressure - profile.tolerance();
        if (overload > 0.0) {
            return Mth.clamp(load + overload * profile.loadRate(), 0.0, 200.0);
        }
        return Math.max(0.0, load - profile.recoveryRate() * Math.max(0.0,
                config.contaminationDecayRate));
    }

    /**
     * Deficit tracks how far an entity that needs magicules is starved. Ambient shortfall is first
     * covered by the entity's own magicules, scaled by the buffer config, and only the rest raises
     * deficit.
     */
    private static double updateDeficit(LivingEntity entity, double deficit, double pressure,
            ExposureProfile profile, MagiculeDensityConfig config) {
        if (profile.magiculeNeed() <= 0.0) {
            return 0.0;
        }
        // For example, a monster needing 0.35 at pressure 0.1 is short 0.25. With no personal
        // magicules the whole 0.25 × 0.08 = 0.02 is added to deficit.
        double missingAmbient = profile.magiculeNeed() - pressure;
        double personalReserveDensity = currentMagicules(entity)
                / Math.max(1.0, config.selfMagiculeDeficitBufferScale);
        double starvation = missingAmbient - personalReserveDensity;
        if (starvation > 0.0) {
            return Mth.clamp(deficit + starvation * profile.deficitRate(), 0.0, 200.0);
        }
        // When the reserve covers the shortfall, the entity pays for it from its magicules and the
        // deficit recovers instead.
        if (missingAmbient > 0.0) {
            drainCurrentMagicules(entity,
                    missingAmbient * Math.max(0.0, config.selfMagiculeDeficitDrainPerDensity));
        }
        return Math.max(0.0, deficit - profile.deficitRecovery() * Math.max(0.0,
                config.contaminationDecayRate));
    }

    /**
     * Above a density threshold, refills the entity's magicules in proportion to the excess. Each
     * second's refill is capped at a fraction of the max, and non-metabolizers use a reduced
     * multiplier.
     */
    private static void applyAmbientMagiculeRegeneration(LivingEntity entity, ExposureProfile profile,
            DensitySnapshot density, MagiculeDensityConfig config) {
        double excess = density.totalDensity()
                - Math.max(0.0, config.ambientMagiculeRegenDensityThreshold);
        if (excess <= 0.0) {
            return;
        }
        double maxMagicules = maxMagicules(entity);
        if (maxMagicules <= 0.0) {
            return;
        }
        double current = currentMagicules(entity);
        if (current >= maxMagicules) {
            return;
        }
        // For example, excess 20 at 100 per density gives 2,000. With max 10,000 and ratio 0.1 the
        // cap is 1,000, and the result never goes past the max.
        double regen = excess * Math.max(0.0, config.ambientMagiculeRegenPerDensity);
        regen = Math.min(regen, maxMagicules * Math.max(0.0, config.ambientMagiculeRegenMaxRatio));
        if (!profile.metabolizesMagicules()) {
            regen *= Math.max(0.0, config.ambientMagiculeRegenNonMetabolizerMultiplier);
        }
        if (regen > 0.0) {
            setCurrentMagicules(entity, Math.min(maxMagicules, current + regen));
        }
    }

    /**
     * Removes magicules without going below zero. Non-positive amounts and empty pools are left
     * alone.
     */
    private static void drainCurrentMagicules(LivingEntity entity, double amount) {
        if (amount <= 0.0) {
            return;
        }
        double current = currentMagicules(entity);
        if (current <= 0.0) {
            return;
        }
        setCurrentMagicules(entity, Math.max(0.0, current - amount));
    }

    /**
     * Any failure reading magicules, for example on an entity without the capability, is treated
     * as 0.
     */
    private static double currentMagicules(LivingEntity entity) {
        try {
            return TensuraPlayerCapability.getMagicule(entity);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Any failure reads as 0, and callers treat a 0 max as "cannot regenerate".
     */
    private static double maxMagicules(LivingEntity entity) {
        try {
            return EnergyHelper.getMaxMagicule(entity);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Writes are clamped at 0 and marked dirty so storage saves them. Entities without existence
     * storage, or any error, are skipped silently.
     */
    private static void setCurrentMagicules(LivingEntity entity, double value) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence != null) {
                existence.setMagicule(Math.max(0.0, value));
                existence.markDirty();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the strongest current source's UUID, name and game time. Samples with no source or
     * zero pressure keep the earlier memory intact.
     */
    private static void rememberPressureSource(LivingEntity entity, CompoundTag tag,
            DensitySnapshot density) {
        if (density.sourceId() == null || density.sourcePressure() <= 0.0) {
            return;
        }
        tag.putString(LAST_PRESSURE_SOURCE_UUID, density.sourceId().toString());
        tag.putString(LAST_PRESSURE_SOURCE_NAME,
                density.sourceName() == null ? "" : density.sourceName());
        tag.putLong(LAST_PRESSURE_SOURCE_TICK, entity.level().getGameTime());
    }

    /**
     * Chooses the entity credited for exposure damage: the current strongest source if it can be
     * found, else the remembered source within the kill-credit memory window. The target itself is
     * never returned.
     */
    private static LivingEntity creditedMagiculeSource(LivingEntity target, DensitySnapshot density,
            MagiculeDensityConfig config) {
        if (density.sourceId() != null && density.sourcePressure() > 0.0) {
            LivingEntity source = findLivingEntity(target, density.sourceId());
            if (source != null && source != target) {
                return source;
            }
        }

        CompoundTag tag = root(target);
        if (!tag.contains(LAST_PRESSURE_SOURCE_UUID)) {
            return null;
        }
        // Memory is configured in seconds and compared in game ticks. For example, 30 seconds
        // allows a gap of 600 ticks.
        double memoryTicks = Math.max(0.0, config.magiculeKillCreditMemorySeconds) * 20.0;
        if (target.level().getGameTime() - tag.getLong(LAST_PRESSURE_SOURCE_TICK) > memoryTicks) {
            return null;
        }
        // A stored UUID string that does not parse yields no credit instead of an error.
        try {
            UUID sourceId = UUID.fromString(tag.getString(LAST_PRESSURE_SOURCE_UUID));
            LivingEntity source = findLivingEntity(target, sourceId);
            return source == target ? null : source;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Looks the UUID up in the target's level first, then in every other level of the server.
     * Returns null for non-living matches or on the client.
     */
    private static LivingEntity findLivingEntity(LivingEntity target, UUID sourceId) {
        if (sourceId == null || !(target.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(sourceId);
        if (entity instanceof LivingEntity living) {
            return living;
        }
        for (ServerLevel candidate : level.getServer().getAllLevels()) {
            if (candidate == level) {
                continue;
            }
            entity = candidate.getEntity(sourceId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Applies soul-scatter damage, attributed to the credited source when one resolves and
     * unattributed otherwise. Non-positive amounts do nothing.
     */
    private static void hurtByMagiculeExposure(LivingEntity entity, DensitySnapshot density,
            float amount, MagiculeDensityConfig config) {
        if (amount <= 0.0f) {
            return;
        }
        LivingEntity source = creditedMagiculeSource(entity, density, config);
        if (source != null) {
            entity.hurt(TensuraDamageSources.soulScatter(entity, source), amount);
        } else {
            entity.hurt(TensuraDamageSources.soulScatter(entity), amount);
        }
    }

    /**
     * Maps load to tiers 0–4 at 10, 30, 60 and 100. For example, load 45 is tier 2.
     */
    private static int exposureTier(double load) {
        if (load >= 100.0) {
            return 4;
        }
        if (load >= 60.0) {
            return 3;
        }
        if (load >= 30.0) {
            return 2;
        }
        if (load >= 10.0) {
            return 1;
        }
        return 0;
    }

    /**
     * Turns the second's state into effects. Each effect lasts 60 ticks and is reapplied every 20,
     * so it stays on continuously while its condition holds.
     */
    private static void applySymptoms(LivingEntity entity, ExposureProfile profile,
            DensitySnapshot density, double load, double deficit, int tier,
            MagiculeDensityConfig config) {
        // Only metabolizers with no exposure tier and low deficit benefit, and only once density
        // reaches their benefit level.
        if (profile.metabolizesMagicules() && tier == 0 && deficit < 10.0
                && density.totalDensity() >= profile.benefitDensity()) {
            // Regeneration II needs triple the benefit density and tolerance of 150 or more
            // (undead, spiritual, awakened).
            int amplifier = density.totalDensity() >= profile.benefitDensity() * 3.0
                    && profile.tolerance() >= 150.0 ? 1 : 0;
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, amplifier,
                    false, false, true));
        }
        // Slowness amplifier is max(0, tier − 2). For example, tier 1 and 2 give level I, and tier
        // 4 gives level III.
        if (tier >= 1) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60,
                    Math.max(0, tier - 2), false, false, true));
        }
        if (tier >= 2) {
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, tier - 2,
                    false, false, true));
        }
        // Damage fires on samples where `tickCount` is also a multiple of 100, i.e. every fifth
        // second. For example, load 120 gives 1 + 1.5 = 2.5 before the multiplier.
        if (tier >= 3 && entity.tickCount % 100 == 0) {
            hurtByMagiculeExposure(entity, density, (float) (Math.min(6.0, 1.0 + load / 80.0)
                    * Math.max(0.0, config.exposureDamageMultiplier)), config);
        }
        // Deficit weakness can overwrite the load-based weakness applied above in the same second,
        // since both use the same effect.
        if (deficit >= 30.0) {
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60,
                    deficit >= 80.0 ? 1 : 0, false, false, true));
        }
        // Starvation damage, also every fifth second. For example, deficit 150 gives 1 + 1.5 = 2.5
        // before the multiplier.
        if (profile.magiculeNeed() > 0.0 && deficit >= 80.0 && entity.tickCount % 100 == 0) {
            hurtByMagiculeExposure(entity, density, (float) (Math.min(4.0, 1.0 + deficit / 100.0)
                    * Math.max(0.0, config.exposureDamageMultiplier)), config);
        }
    }

    /**
     * Saves the new tier and, for players only, shows an action-bar message. Rising tiers name the
     * new tier, and a drop to tier 0 with low deficit shows a clear message. Drops to tiers 1–3
     * are silent.
     */
    private static void notifyTierChange(LivingEntity entity, CompoundTag tag, int tier,
            double deficit) {
        // A missing key reads as 0, so the first sample at tier 0 sends nothing.
        int last = tag.getInt(LAST_TIER);
        if (last == tier) {
            return;
        }
        tag.putInt(LAST_TIER, tier);
        entity.getPersistentData().put(ROOT, tag);
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Any tier above 3 uses the critical message. Tiers 3 and up are shown in red.
        if (tier > last) {
            String key = switch (tier) {
                case 1 -> "troverhaul.magicules.exposure.mild";
                case 2 -> "troverhaul.magicules.exposure.moderate";
                case 3 -> "troverhaul.magicules.exposure.severe";
                default -> "troverhaul.magicules.exposure.critical";
            };
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(tier >= 3 ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE), true);
        } else if (tier == 0 && deficit < 10.0) {
            player.displayClientMessage(Component.translatable("troverhaul.magicules.exposure.clear")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Base profile from race and tags, swapped for its native variant when the entity is native to
     * its current dimension.
     */
    private static ExposureProfile profile(LivingEntity entity) {
        Optional<ManasRaceInstance> race = race(entity);
        ResourceLocation raceId = race.map(ManasRaceInstance::getRaceId).orElse(null);
        ExposureProfile profile = baseProfile(entity, race, raceId);
        if (isNativeToCurrentDimension(entity, race, profile)) {
            return profile.nativeVariant();
        }
        return profile;
    }

    /**
     * Picks the profile by checks in a fixed order, so the first match wins. Tags and race tags
     * come first, then substrings of the race id path. For example, "true_demon_lord" matches the
     * awakened check before "demon" could make it a monster.
     */
    private static ExposureProfile baseProfile(LivingEntity entity, Optional<ManasRaceInstance> race,
            ResourceLocation raceId) {
        // Divine race tag or true demon lord / true hero status outranks every other
        // classification.
        if (isAwakenedOrDivine(entity, race)) {
            return ExposureProfile.AWAKENED_DIVINE;
        }
        if (RaceUtils.isUndead(entity)) {
            return ExposureProfile.UNDEAD;
        }
        if (RaceUtils.isSpiritual(entity)
                || entity.getType().is(TensuraEntityTags.DAEMONS)
                || race.map(instance -> instance.is(TensuraRaceTags.DAEMON)).orElse(false)) {
            return ExposureProfile.SPIRITUAL;
        }
        if (entity.getType().is(TensuraEntityTags.MONSTER)
                || race.map(instance -> instance.is(TensuraRaceTags.SLIME)).orElse(false)) {
            return ExposureProfile.MONSTER;
        }
        // Human-like races with "enlightened" or "saint" in their path count as trained; other
        // human-like entities are plain human.
        if (race.map(instance -> instance.is(TensuraRaceTags.HUMAN_LIKE)).orElse(false)
                || entity.getType().is(TensuraEntityTags.HUMAN_LIKE)) {
            if (raceId != null && (raceId.getPath().contains("enlightened")
                    || raceId.getPath().contains("saint"))) {
                return ExposureProfile.TRAINED_HUMAN;
            }
            return ExposureProfile.HUMAN;
        }
        // With no race id, players default to human and every other entity to ordinary life.
        if (raceId == null) {
            return entity instanceof Player ? ExposureProfile.HUMAN : ExposureProfile.ORDINARY_LIFE;
        }
        String path = raceId.getPath();
        if (path.equals("human")) {
            return ExposureProfile.HUMAN;
        }
        if (path.contains("enlightened") || path.contains("sage")
                || (path.contains("saint") && path.contains("human"))) {
            return ExposureProfile.TRAINED_HUMAN;
        }
        // Order matters here: this list runs before the monster list below, so paths such as
        // "demon_lord" or "devil_lord" are classed as awakened, not as monster or spiritual.
        if (path.startsWith("divine_") || path.contains("god") || path.contains("true_")
                || path.contains("demon_lord") || path.contains("daemon_lord")
                || path.contains("devil_lord") || path.contains("erebus")
                || path.contains("voidwalker")) {
            return ExposureProfile.AWAKENED_DIVINE;
        }
        if (path.contains("devil") || path.contains("daemon") || path.contains("elemental")
                || path.contains("spirit_")) {
            return ExposureProfile.SPIRITUAL;
        }
        if (path.contains("wight") || path.contains("ghoul") || path.contains("skeleton")
                || path.contains("vampire")) {
            return ExposureProfile.UNDEAD;
        }
        if (path.contains("elf") || path.contains("dwarf") || path.contains("merfolk")
                || path.contains("beastfolk") || path.contains("lizardman")
                || path.contains("dragonewt") || path.contains("harpy")) {
            return ExposureProfile.DEMI_HUMAN;
        }
        // Any race registered under the "troverhaul" namespace that reached this point is treated
        // as a monster.
        if (path.contains("slime") || path.contains("goblin") || path.contains("orc")
                || path.contains("ogre") || path.contains("oni") || path.contains("demon")
                || path.contains("giant") || path.contains("boar") || path.contains("dragon")
                || raceId.getNamespace().equals("troverhaul")) {
            return ExposureProfile.MONSTER;
        }
        if (path.contains("enlightened")) {
            return ExposureProfile.DEMI_HUMAN;
        }
        return ExposureProfile.ORDINARY_LIFE;
    }

    /**
     * The entity's race, or empty when it has none or the lookup fails.
     */
    private static Optional<ManasRaceInstance> race(LivingEntity entity) {
        try {
            return RaceAPI.getRaceFrom(entity).getRace();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * True for races tagged divine, or for entities whose existence storage marks them as true
     * demon lord or true hero. Lookup errors count as false.
     */
    private static boolean isAwakenedOrDivine(LivingEntity entity,
            Optional<ManasRaceInstance> race) {
        if (race.map(instance -> instance.is(TensuraRaceTags.DIVINE)).orElse(false)) {
            return true;
        }
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return existence != null && (existence.isTrueDemonLord() || existence.isTrueHero());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An entity is native when its race respawns in the current dimension. In Hell, hell-related
     * types or spiritual profiles are also native, and in a spiritual world, spiritual or awakened
     * profiles are.
     */
    private static boolean isNativeToCurrentDimension(LivingEntity entity,
            Optional<ManasRaceInstance> race, ExposureProfile profile) {
        // Respawn lookup errors are ignored, and the dimension rules below still apply.
        if (race.isPresent()) {
            try {
                Pair<ResourceKey<Level>, BlockState> respawn = race.get().getRace()
                        .getRespawnDimension(race.get(), entity);
                if (respawn != null && entity.level().dimension().equals(respawn.getFirst())) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        // Hell check on type tags and entity id path. For example, an id path starting with
        // "hell_" or equal to "hound_dog" is native there.
        if (entity.level().dimension().equals(TensuraDimensions.HELL)) {
            ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            String path = typeId == null ? "" : typeId.getPath();
            return entity.getType().is(TensuraEntityTags.DAEMONS)
                    || entity.getType().is(TensuraEntityTags.HELL_NEUTRAL)
                    || path.startsWith("hell_") || path.equals("hound_dog")
                    || path.contains("daemon") || path.contains("demon")
                    || profile == ExposureProfile.SPIRITUAL;
        }
        // Outside Hell, only spiritual worlds grant native status, and only to spiritual and
        // awakened-divine profiles.
        return SkillUtils.inSpiritualWorld(entity.level().dimension())
                && (profile == ExposureProfile.SPIRITUAL
                        || profile == ExposureProfile.AWAKENED_DIVINE);
    }

    /**
     * Returns the `ROOT` compound, first storing an empty one if it is absent. Callers that change
     * it write it back under `ROOT`.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompound(ROOT);
    }

    /**
     * One sample of the density inputs at an entity, plus the strongest source found while
     * building it.
     */
    private record DensitySnapshot(double areaMagicules, double areaMaxMagicules, double areaDensity,
                                   double environmentDensity, double selfDensityCredit,
                                   double leakedDensity, MagiculeEnvironmentData.Context context,
                                   UUID sourceId, String sourceName, double sourcePressure) {
        /**
         * Effective density: area plus leaked. Self credit is reported separately and is not added
         * here.
         */
        private double totalDensity() {
            return areaDensity + leakedDensity;
        }
    }

    /**
     * A leaking entity as seen when the index was built: emitted magicules and radius are fixed
     * for that second.
     */
    private record LeakSource(LivingEntity entity, double emittedMagicules, double radius) {
    }

    /**
     * Leak sources for one level and game second, grouped by packed chunk key.
     */
    private record LeakageIndex(long sampleSecond, Map<Long, List<LeakSource>> sourcesByChunk) {
        /**
         * Collects sources from the 9 × 9 chunk square around the target. Exact distance is
         * checked later by `leakedDensity`, so sources beyond their radius are returned but
         * contribute 0.
         */
        private List<LeakSource> nearby(LivingEntity target) {
            int centerX = SectionPos.blockToSectionCoord(target.blockPosition().getX());
            int centerZ = SectionPos.blockToSectionCoord(target.blockPosition().getZ());
            List<LeakSource> nearby = new java.util.ArrayList<>();
            // The square extends 4 chunks each way, enough to cover the 64-block maximum radius
            // from any position in the center chunk.
            for (int chunkX = centerX - MAX_LEAKAGE_CHUNK_RADIUS;
                 chunkX <= centerX + MAX_LEAKAGE_CHUNK_RADIUS; chunkX++) {
                for (int chunkZ = centerZ - MAX_LEAKAGE_CHUNK_RADIUS;
                     chunkZ <= centerZ + MAX_LEAKAGE_CHUNK_RADIUS; chunkZ++) {
                    List<LeakSource> chunkSources = sourcesByChunk.get(chunkKey(chunkX, chunkZ));
                    if (chunkSources != null) {
                        nearby.addAll(chunkSources);
                    }
                }
            }
            return nearby;
        }
    }

    /**
     * Public display view of an entity's exposure: density parts, stored values, magicules,
     * suppression state and profile name.
     */
    public record Snapshot(double density, double areaMagicules, double areaMaxMagicules,
                           double environmentDensity, String environmentContext,
                           double selfDensityCredit, double leakedDensity, double contamination,
                           double load, double deficit, double magicules,
                           double suppressibleMagicules, double suppressionDrain, boolean suppressed,
                           String profile) {
    }

    /**
     * Public view of the density at an entity's chunk, including its tier name and the area's
     * regeneration rate.
     */
    public record AreaSnapshot(String dimension, int chunkX, int chunkZ, String biome, String layer,
                               double density, String tier, double areaMagicules,
                               double areaMaxMagicules, double environmentDensity,
                               double regeneration, double selfDensityCredit, double leakedDensity) {
    }

    /**
     * Public view of the profile in use, whether it is native here, and the stored exposure
     * values.
     */
    public record ProfileSnapshot(String profile, double tolerance, double magiculeNeed,
                                  boolean metabolizesMagicules, boolean nativeToDimension,
                                  double contamination, double load, double deficit) {
    }

    /**
     * One nearby leak source as listed by `sourcesNear`, with distance in blocks.
     */
    public record SourceSnapshot(String name, String entityType, double distance, double magicules,
                                 double leakedMagicules, double density, boolean suppressed) {
    }

    /**
     * Per-kind exposure rates. Tolerance is the density absorbed before load builds; need is the
     * density below which deficit can grow; benefit is the density at which regeneration starts;
     * the remaining fields are per-second gain and recovery rates.
     */
    private record ExposureProfile(String name, double tolerance, double nativeTolerance,
                                   double magiculeNeed, double benefitDensity, double loadRate,
                                   double recoveryRate,
                                   double contaminationRate, double contaminationPurge,
                                   double deficitRate, double deficitRecovery,
                                   boolean metabolizesMagicules) {
        /**
         * Native version with the higher native tolerance, 0.2× load gain, 0.35× contamination
         * gain and faster recovery. For example, human becomes "human-native" with tolerance 5 and
         * load rate 0.036. Profiles already at or above native tolerance are returned unchanged.
         */
        private ExposureProfile nativeVariant() {
            if (tolerance >= nativeTolerance) {
                return this;
            }
            return new ExposureProfile(name + "-native", nativeTolerance, nativeTolerance, magiculeNeed,
                    benefitDensity, loadRate * 0.20,
                    recoveryRate * 1.75, contaminationRate * 0.35, contaminationPurge * 2.0,
                    deficitRate, deficitRecovery * 1.5, metabolizesMagicules);
        }

        /**
         * Profiles with zero magicule need never build deficit, and those marked as
         * non-metabolizers get no regeneration and a reduced ambient refill.
         */
        private static final ExposureProfile HUMAN =
                new ExposureProfile("human", 3.0, 5.0, 0.0, 0.0, 0.180, 1.0, 0.035, 0.45, 0.000,
                        1.0, false);
        private static final ExposureProfile TRAINED_HUMAN =
                new ExposureProfile("trained-human", 12.0, 18.0, 0.0, 8.0, 0.100, 1.4, 0.025, 0.70, 0.000,
                        1.0, false);
        private static final ExposureProfile DEMI_HUMAN =
                new ExposureProfile("demi-human", 22.0, 35.0, 0.0, 12.0, 0.090, 1.5, 0.020, 0.80, 0.000,
                        1.0, false);
        /**
         * Monsters are the first profile with a magicule need, 0.35, so they can starve in thin
         * areas.
         */
        private static final ExposureProfile MONSTER =
                new ExposureProfile("monster", 70.0, 130.0, 0.35, 12.0, 0.045, 2.0, 0.012, 1.20, 0.080,
                        1.5, true);
        private static final ExposureProfile UNDEAD =
                new ExposureProfile("undead", 120.0, 180.0, 1.0, 18.0, 0.035, 2.2, 0.010, 1.30, 0.060,
                        1.4, true);
        private static final ExposureProfile SPIRITUAL =
                new ExposureProfile("spiritual", 220.0, 260.0, 5.0, 35.0, 0.025, 3.0, 0.006, 1.80, 0.050,
                        2.0, true);
        private static final ExposureProfile AWAKENED_DIVINE =
                new ExposureProfile("awakened-divine", 500.0, 600.0, 20.0, 60.0, 0.012, 5.0, 0.003, 3.0,
                        0.030, 3.0, true);
        /**
         * Fallback for non-player entities with no race and no matching tag. It is only slightly
         * more tolerant than a human, and its native variant is 6.
         */
        private static final ExposureProfile ORDINARY_LIFE =
                new ExposureProfile("ordinary", 4.5, 6.0, 0.0, 0.0, 0.150, 1.0, 0.025, 0.50, 0.000, 1.0, false);
    }
}
