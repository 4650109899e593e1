/*
 * Keeps per-level magicule pressure as entries keyed by dimension, biome, layer (surface or cave),
 * cell center and source, and stores them in the level's saved data. Adding pressure raises an
 * entry's target, and a share of it bleeds into the sibling layer. Before an entry is read or
 * changed, touch() advances it to the current game time: the target decays and the current value
 * eases toward it. Pressure queries sum the current values of entries in the same context,
 * weighted by distance, while keeping the caller's own source apart and noting the strongest other
 * source. Cleansing subtracts a flat amount from entries near a point.
 */
package com.github.syrabex.troverhaul.mechanics.magicule;

import com.github.syrabex.troverhaul.config.MagiculeDensityConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.saveddata.SavedData;

public final class MagiculeEnvironmentData extends SavedData {

    private static final String DATA_NAME = "troverhaul_magicule_environment";
    private static final String ENTRIES = "Entries";
    private static final String DIMENSION = "Dimension";
    private static final String BIOME = "Biome";
    private static final String LAYER = "Layer";
    private static final String X = "X";
    private static final String Z = "Z";
    private static final String SOURCE_UUID = "SourceUuid";
    private static final String SOURCE_NAME = "SourceName";
    private static final String TARGET = "Target";
    private static final String CURRENT = "Current";
    private static final String LAST_TICK = "LastTick";
    private static final String SURFACE = "surface";
    private static final String CAVE = "cave";
    private static final String ENVIRONMENT_SOURCE = "environment";

    /**
     * Keys come from key(), and Entry.key() builds the same string, so computeIfAbsent finds an
     * entry that was loaded from disk.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    private MagiculeEnvironmentData() {
    }

    /**
     * Entries are stored under the key rebuilt from their own fields, not under the saved tag
     * name. If two saved tags rebuild to the same key, the one read later replaces the earlier
     * one.
     */
    private MagiculeEnvironmentData(final CompoundTag tag) {
        final var savedEntries = tag.getCompound(ENTRIES);
        for (final var savedKey : savedEntries.getAllKeys()) {
            final var saved = savedEntries.getCompound(savedKey);
            final var entry = loadEntry(savedKey, saved);
            entries.put(entry.key(), entry);
        }
    }

    /**
     * Gives one instance per ServerLevel. It is created empty or loaded from the level's data
     * storage under DATA_NAME.
     */
    public static MagiculeEnvironmentData get(final ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(MagiculeEnvironmentData::new, MagiculeEnvironmentData::load),
                DATA_NAME
        );
    }

    public static Context context(final ServerLevel level, final BlockPos pos) {
        var biome = level.registryAccess().registryOrThrow(Registries.BIOME).getKey(level.getBiome(pos).value());
        // The registry lookup can yield null, so the biome falls back to "unknown" rather than
        // leaving a null in the Context.
        if (biome == null) {
            biome = ResourceLocation.withDefaultNamespace("unknown");
        }

        final var layer = isCave(level, pos) ? CAVE : SURFACE;
        return new Context(level.dimension().location(), biome, layer);
    }

    /**
     * Touches every entry, including those in other contexts, and removes any that have decayed to
     * zero, so a read can mark the data dirty. Entries without a source count toward the total
     * pressure but never become the strongest source.
     */
    public PressureSnapshot pressureAt(
            final ServerLevel level,
            final Context context,
            final BlockPos pos,
            final UUID selfSourceId,
            final MagiculeDensityConfig config
    ) {
        double pressure = 0.0;
        double selfPressure = 0.0;
        double strongestSourcePressure = 0.0;
        UUID strongestSourceId = null;
        String strongestSourceName = "";
        final var gameTime = level.getGameTime();
        // The radius is at least 1, so the division in distanceFalloff is never by zero.
        final var radius = Math.max(1.0, config.biomePressureFalloffRadius);

        final var iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            final var mapEntry = iterator.next();
            final var entry = mapEntry.getValue();
            // touch() returns false only when both target and current are zero, so such entries
            // are dropped here.
            if (!touch(entry, gameTime, config)) {
                iterator.remove();
                setDirty();
                continue;
            }

            if (!entry.context.equals(context)) {
                continue;
            }

            // Example: with radius 32 and distance 16, falloff is (1 - 0.5)² = 0.25.
            final var falloff = distanceFalloff(pos, entry.x, entry.z, radius);
            if (falloff <= 0.0) {
                continue;
            }

            final var contribution = entry.current * falloff;
            if (contribution <= 0.0) {
                continue;
            }

            // An entry with a null source never counts as the caller's own. When selfSourceId is
            // null, every sourced entry counts toward pressure.
            if (entry.sourceId != null && entry.sourceId.equals(selfSourceId)) {
                selfPressure += contribution;
                continue;
            }

            pressure += contribution;
            // The comparison is strict, so on a tie the entry met first in HashMap order stays the
            // strongest.
            if (entry.sourceId != null && contribution > strongestSourcePressure) {
                strongestSourcePressure = contribution;
                strongestSourceId = entry.sourceId;
                strongestSourceName = entry.sourceName;
            }
        }

        // Only the total pressure is capped, and a negative maxBiomePressure caps it at 0. The
        // caller's own pressure and the strongest-source pressure are returned uncapped.
        return new PressureSnapshot(
                Math.min(Math.max(0.0, config.maxBiomePressure), pressure),
                selfPressure,
                strongestSourceId,
                strongestSourceName,
                strongestSourcePressure
        );
    }

    /**
     * Measures at BlockPos.ZERO with no self source. Only entries whose cell center lies within
     * the falloff radius of x 0, z 0 contribute.
     */
    public double currentPressure(final ServerLevel level, final Context context, final MagiculeDensityConfig config) {
        return pressureAt(level, context, BlockPos.ZERO, null, config).pressure();
    }

    public double addPressure(
            final ServerLevel level,
            final Context context,
            final BlockPos pos,
            final double pressure,
            final UUID sourceId,
            final String sourceName,
            final MagiculeDensityConfig config
    ) {
        // Non-positive input returns 0 before any entry is created.
        if (pressure <= 0.0) {
            return 0.0;
        }

        final var added = addPressureDirect(level, context, pos, pressure, sourceId, sourceName, config);
        // The bleed is taken from the requested pressure, not from the amount actually added, and
        // it is left out of the return value. Example: 100 pressure at 25% adds 25 to the sibling
        // layer's target.
        final var bleed = pressure * Mth.clamp(config.biomePressureCrossLayerBleedPercent / 100.0, 0.0, 1.0);
        if (bleed > 0.0) {
            addPressureDirect(level, context.siblingLayer(), pos, bleed, sourceId, sourceName, config);
        }
        return added;
    }

    public int cleanse(
            final ServerLevel level,
            final BlockPos center,
            final int radius,
            final double pressure,
            final MagiculeDensityConfig config
    ) {
        if (pressure <= 0.0) {
            return 0;
        }

        int affected = 0;
        // The radius is raised to at least half a cell, and a cleanse at a point always reaches its
        // own cell, even from a corner. Example: cell size 16 with radius 0 gives 8.
        final var cellSize = Math.max(1, config.biomePressureCellSize);
        final var effectiveRadius = Math.max(Math.max(0, radius), cellSize / 2);
        final var radiusSqr = (double) effectiveRadius * effectiveRadius;
        final var iterator = entries.entrySet().iterator();

        while (iterator.hasNext()) {
            final var mapEntry = iterator.next();
            final var entry = mapEntry.getValue();
            // Only the dimension is compared, so a cleanse reaches every biome, layer and source
            // within range.
            if (!entry.context.dimension.equals(level.dimension().location())) {
                continue;
            }

            final double dx = center.getX() - entry.x;
            final double dz = center.getZ() - entry.z;
            // Cells come from floorDiv, so negative coordinates map to the correct cell (-1 at
            // cell size 16 lies in cell -1).
            final boolean ownCell = Math.floorDiv(center.getX(), cellSize) == Math.floorDiv(entry.x, cellSize)
                    && Math.floorDiv(center.getZ(), cellSize) == Math.floorDiv(entry.z, cellSize);
            if (dx * dx + dz * dz > radiusSqr && !ownCell) {
                continue;
            }

            // Decay is applied up to now before subtracting. The return value is ignored here
            // because removal is decided below.
            touch(entry, level.getGameTime(), config);
            final var oldTarget = entry.target;
            final var oldCurrent = entry.current;
            entry.target = Math.max(0.0, entry.target - pressure);
            entry.current = Math.max(0.0, entry.current - pressure);
            // A removed entry still counts as affected if its values changed.
            if (entry.target <= 0.001 && entry.current <= 0.001) {
                iterator.remove();
            }
            if (entry.target != oldTarget || entry.current != oldCurrent) {
                affected++;
                setDirty();
            }
        }

        return affected;
    }

    private double addPressureDirect(
            final ServerLevel level,
            final Context context,
            final BlockPos pos,
            final double pressure,
            final UUID sourceId,
            final String sourceName,
            final MagiculeDensityConfig config
    ) {
        // Snaps the position to its cell center. Example: cell size 16 and x = -5 give cell -1 and
        // center -8.
        final var cellSize = Math.max(1, config.biomePressureCellSize);
        final var cellX = Math.floorDiv(pos.getX(), cellSize);
        final var cellZ = Math.floorDiv(pos.getZ(), cellSize);
        final var centerX = cellX * cellSize + cellSize / 2;
        final var centerZ = cellZ * cellSize + cellSize / 2;
        // Each source gets its own entry per cell. A null source shares the single environment
        // entry.
        final var key = key(context, centerX, centerZ, sourceId);
        // A new entry starts at the current tick, so the touch below leaves it unchanged.
        final var entry = entries.computeIfAbsent(key, ignored -> new Entry(
                context,
                centerX,
                centerZ,
                sourceId,
                cleanSourceName(sourceName),
                0.0,
                0.0,
                level.getGameTime()
        ));
        touch(entry, level.getGameTime(), config);

        final var max = Math.max(0.0, config.maxBiomePressure);
        final var oldTarget = entry.target;
        // Only the target rises here; current follows it on later touches. Example: max 100,
        // target 90 and an add of 20 leave target 100 and return 10. If the target already exceeds
        // the cap, it is lowered to the cap and 0 is returned.
        entry.target = Math.min(max, entry.target + pressure);
        if (entry.target != oldTarget) {
            setDirty();
        }
        return Math.max(0.0, entry.target - oldTarget);
    }

    private boolean touch(final Entry entry, final long gameTime, final MagiculeDensityConfig config) {
        // If game time is behind lastTick, nothing changes and lastTick is kept. Decay then waits
        // until time passes it again.
        final var elapsedTicks = Math.max(0L, gameTime - entry.lastTick);
        if (elapsedTicks <= 0L) {
            return entry.target > 0.0 || entry.current > 0.0;
        }

        // Uses 20 game ticks per second.
        final var seconds = elapsedTicks / 20.0;
        final var oldTarget = entry.target;
        final var oldCurrent = entry.current;
        // Decay is linear in elapsed time and is applied before the approach, so current moves
        // toward the decayed target.
        final var decay = Math.max(0.0, config.biomePressureDecayPerSecond) * seconds;
        entry.target = Math.max(0.0, entry.target - decay);

        final var approachRate = Mth.clamp(config.biomePressureApproachRate, 0.0, 1.0);
        // Approach is exponential in seconds. Example: rate 0.5 over 2 seconds gives 1 - 0.25 =
        // 0.75 of the gap. With the target unchanged, two one-second touches equal one two-second
        // touch.
        final var approach = 1.0 - Math.pow(1.0 - approachRate, seconds);
        entry.current = entry.current + (entry.target - entry.current) * approach;

        // Values at or below 0.001 snap to zero, so tiny remainders let the entry expire.
        if (entry.target <= 0.001) {
            entry.target = 0.0;
        }
        if (entry.current <= 0.001) {
            entry.current = 0.0;
        }
        entry.lastTick = gameTime;
        if (entry.target != oldTarget || entry.current != oldCurrent) {
            setDirty();
        }
        return entry.target > 0.0 || entry.current > 0.0;
    }

    /**
     * Quadratic falloff: 1 at the cell center, reaching 0 at the radius.
     */
    private static double distanceFalloff(final BlockPos pos, final int sourceX, final int sourceZ, final double radius) {
        final double dx = pos.getX() - sourceX;
        final double dz = pos.getZ() - sourceZ;
        final var distance = Math.sqrt(dx * dx + dz * dz);
        if (distance >= radius) {
            return 0.0;
        }

        final var falloff = 1.0 - distance / radius;
        return falloff * falloff;
    }

    /**
     * Missing coordinates default to 0. An unparsable UUID turns the entry into an environment
     * entry with no source.
     */
    private static Entry loadEntry(final String savedKey, final CompoundTag saved) {
        final var context = loadContext(savedKey, saved);
        final var x = saved.contains(X) ? saved.getInt(X) : 0;
        final var z = saved.contains(Z) ? saved.getInt(Z) : 0;

        UUID sourceId = null;
        if (saved.contains(SOURCE_UUID)) {
            try {
                sourceId = UUID.fromString(saved.getString(SOURCE_UUID));
            } catch (final IllegalArgumentException ignored) {
                sourceId = null;
            }
        }

        return new Entry(
                context,
                x,
                z,
                sourceId,
                cleanSourceName(saved.getString(SOURCE_NAME)),
                saved.getDouble(TARGET),
                saved.getDouble(CURRENT),
                saved.getLong(LAST_TICK)
        );
    }

    /**
     * When a tag lacks the context fields, they are read from the first three "|" parts of its
     * saved key. The limit of -1 keeps empty parts, and absent parts take the defaults shown.
     */
    private static Context loadContext(final String savedKey, final CompoundTag saved) {
        if (saved.contains(DIMENSION) && saved.contains(BIOME) && saved.contains(LAYER)) {
            return new Context(
                    parseLocation(saved.getString(DIMENSION), ResourceLocation.withDefaultNamespace("overworld")),
                    parseLocation(saved.getString(BIOME), ResourceLocation.withDefaultNamespace("unknown")),
                    saved.getString(LAYER)
            );
        }

        final var parts = savedKey.split("\\|", -1);
        final var dimension = parseLocation(parts.length > 0 ? parts[0] : "", ResourceLocation.withDefaultNamespace("overworld"));
        final var biome = parseLocation(parts.length > 1 ? parts[1] : "", ResourceLocation.withDefaultNamespace("unknown"));
        final var layer = parts.length > 2 ? parts[2] : SURFACE;
        return new Context(dimension, biome, layer);
    }

    /**
     * tryParse returns null for malformed text, and that null is replaced by the fallback.
     */
    private static ResourceLocation parseLocation(final String value, final ResourceLocation fallback) {
        final var parsed = value == null ? null : ResourceLocation.tryParse(value);
        return parsed == null ? fallback : parsed;
    }

    private static String key(
            final Context context,
            final int x,
            final int z,
            final UUID sourceId
    ) {
        // Example: "minecraft:overworld|minecraft:plains|surface|8|-8|environment".
        return context.key() + "|" + x + "|" + z + "|" + (sourceId == null ? ENVIRONMENT_SOURCE : sourceId);
    }

    private static String cleanSourceName(final String sourceName) {
        return sourceName == null ? "" : sourceName;
    }

    private static boolean isCave(final ServerLevel level, final BlockPos pos) {
        // Counts as cave only below sea level and when the block above has no view of the sky.
        return pos.getY() < level.getSeaLevel() && !level.canSeeSky(pos.above());
    }

    /**
     * Entries with no target and no current pressure are not written.
     */
    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final var savedEntries = new CompoundTag();
        for (final var entry : entries.values()) {
            if (entry.target <= 0.0 && entry.current <= 0.0) {
                continue;
            }

            final var saved = new CompoundTag();
            saved.putString(DIMENSION, entry.context.dimension().toString());
            saved.putString(BIOME, entry.context.biome().toString());
            saved.putString(LAYER, entry.context.layer());
            saved.putInt(X, entry.x);
            saved.putInt(Z, entry.z);
            if (entry.sourceId != null) {
                saved.putString(SOURCE_UUID, entry.sourceId.toString());
            }
            saved.putString(SOURCE_NAME, entry.sourceName);
            saved.putDouble(TARGET, entry.target);
            saved.putDouble(CURRENT, entry.current);
            saved.putLong(LAST_TICK, entry.lastTick);
            savedEntries.put(entry.key(), saved);
        }
        tag.put(ENTRIES, savedEntries);
        return tag;
    }

    private static MagiculeEnvironmentData load(final CompoundTag tag, final HolderLookup.Provider registries) {
        return new MagiculeEnvironmentData(tag);
    }

    /**
     * Record equality decides which entries pressureAt matches against a query.
     */
    public record Context(ResourceLocation dimension, ResourceLocation biome, String layer) {

        String key() {
            return dimension + "|" + biome + "|" + layer;
        }

        /**
         * Any layer other than cave maps to cave.
         */
        private Context siblingLayer() {
            return new Context(dimension, biome, CAVE.equals(layer) ? SURFACE : CAVE);
        }

        public String display() {
            return biome + "/" + layer;
        }
    }

    public record PressureSnapshot(
            double pressure,
            double selfPressure,
            UUID sourceId,
            String sourceName,
            double sourcePressure
    ) {
    }

    /**
     * The identity fields are fixed at creation. Target, current and lastTick change on each
     * touch, add and cleanse.
     */
    private static final class Entry {
        private final Context context;
        private final int x;
        private final int z;
        private final UUID sourceId;
        private final String sourceName;
        private double target;
        private double current;
        private long lastTick;

        private Entry(
                final Context context,
                final int x,
                final int z,
                final UUID sourceId,
                final String sourceName,
                final double target,
                final double current,
                final long lastTick
        ) {
            this.context = context;
            this.x = x;
            this.z = z;
            this.sourceId = sourceId;
            this.sourceName = sourceName;
            this.target = target;
            this.current = current;
            this.lastTick = lastTick;
        }

        private String key() {
            return MagiculeEnvironmentData.key(context, x, z, sourceId);
        }
    }
}
