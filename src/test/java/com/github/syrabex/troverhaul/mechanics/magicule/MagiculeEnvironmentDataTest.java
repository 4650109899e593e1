/*
 * Drives the biome pressure store through a level whose game time the test sets. Pressure added at
 * a position is kept per dimension, biome and layer in 32-block cells. pressureAt reads it back
 * later and eases toward the added targets as game time advances, and cleanse removes it. Config
 * fields set at the top of each test choose the ramp rate, decay and cross-layer bleed. The last
 * test checks that a reloaded level gives the same snapshot.
 */
package com.github.syrabex.troverhaul.mechanics.magicule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.syrabex.troverhaul.config.MagiculeDensityConfig;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Biome pressure as the magicule exposure system adds, reads and cleanses it. */
class MagiculeEnvironmentDataTest {
    /** The center of the 32-block cell that holds x 32..63, z 32..63. */
    private static final BlockPos CENTER = new BlockPos(48, 64, 48);
    private static final ResourceLocation PLAINS = ResourceLocation.withDefaultNamespace("plains");
    private static final UUID SELF = UUID.randomUUID();
    private static final UUID RIMURU = UUID.randomUUID();
    private static final UUID MILIM = UUID.randomUUID();

    @TempDir
    Path worldDir;
    /**
     * JUnit makes a new test instance for each method, so each test starts from the config's
     * defaults before setting its own fields.
     */
    private final MagiculeDensityConfig config = new MagiculeDensityConfig();

    /**
     * Opens a new server on the same temp folder and returns its overworld, so a second call
     * within one test acts as a reload.
     */
    private ServerLevel level() {
        MinecraftServer server = new MinecraftServer(worldDir, RegistryAccess.EMPTY);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        return server.overworld();
    }

    /**
     * The key joins the level's dimension id, plains and a layer name, so surface and cave differ
     * only in layer.
     */
    private static MagiculeEnvironmentData.Context context(ServerLevel level, String layer) {
        return new MagiculeEnvironmentData.Context(level.dimension().location(), PLAINS, layer);
    }

    @Test
    void pressureIsSplitBySourceAndCapped() {
        // A rate of 1 with no decay and no bleed makes read values equal the added ones, which
        // isolates the split by source and the cap.
        config.biomePressureApproachRate = 1.0D;
        config.biomePressureDecayPerSecond = 0.0D;
        config.biomePressureCrossLayerBleedPercent = 0.0D;
        ServerLevel level = level();
        MagiculeEnvironmentData data = MagiculeEnvironmentData.get(level);
        MagiculeEnvironmentData.Context surface = context(level, "surface");
        // (33, 70, 62) lies in the same cell as CENTER (x and z 32..63), so this 100 belongs to
        // that cell.
        data.addPressure(level, surface, new BlockPos(33, 70, 62), 100.0D, SELF, "Self", config);
        data.addPressure(level, surface, CENTER, 60.0D, RIMURU, "Rimuru", config);
        data.addPressure(level, surface, CENTER, 80.0D, null, null, config);
        data.addPressure(level, context(level, "cave"), CENTER, 50.0D, MILIM, "Milim", config);
        // A rate of 1 closes the whole gap within the first elapsed second, so reading at tick 20
        // gives the full targets.
        level.setGameTime(20L);

        MagiculeEnvironmentData.PressureSnapshot snapshot = data.pressureAt(level, surface, CENTER, SELF, config);
        // With SELF as the reader, its own 100 is kept apart: 60 + 80 = 140, and the cave's 50 is
        // in another layer. A null reader, as in the falloff check, counts all 240, and a quarter
        // of that is the 60 seen there.
        assertEquals(140.0D, snapshot.pressure(), 1.0E-9);
        assertEquals(100.0D, snapshot.selfPressure(), 1.0E-9);
        // The unnamed 80 is larger but carries no id, so Rimuru's 60 is reported as the source.
        assertEquals(RIMURU, snapshot.sourceId());
        assertEquals(60.0D, snapshot.sourcePressure(), 1.0E-9);
        // Quadratic falloff: half the radius away keeps a quarter.
        assertEquals(60.0D, data.pressureAt(level, surface, CENTER.offset(96, 0, 0), null, config).pressure(), 1.0E-9);

        // 240 plus 300 returns 250, so addPressure gives the capped total, not the amount asked
        // for.
        assertEquals(250.0D, data.addPressure(level, surface, CENTER, 300.0D, MILIM, "Milim", config));
        level.setGameTime(40L);
        snapshot = data.pressureAt(level, surface, CENTER, SELF, config);
        assertEquals(250.0D, snapshot.pressure(), 1.0E-9);
        // Milim's 300 is now the largest named contribution, so Milim replaces Rimuru as the
        // source.
        assertEquals("Milim", snapshot.sourceName());
    }

    @Test
    void pressureRampsBleedsAndIsCleansed() {
        // A rate of 0.5 per second, decay of 1 per second and 10% bleed give the numbers traced
        // below.
        config.biomePressureApproachRate = 0.5D;
        config.biomePressureDecayPerSecond = 1.0D;
        config.biomePressureCrossLayerBleedPercent = 10.0D;
        ServerLevel level = level();
        MagiculeEnvironmentData data = MagiculeEnvironmentData.get(level);
        MagiculeEnvironmentData.Context surface = context(level, "surface");
        MagiculeEnvironmentData.Context cave = context(level, "cave");
        data.addPressure(level, surface, CENTER, 100.0D, null, null, config);
        // Read at game time 0, before any time passes, the current value has not yet moved toward
        // the 100 target.
        assertEquals(0.0D, data.pressureAt(level, surface, CENTER, null, config).pressure());

        // Two seconds: targets decay by 2, and current closes 1 - 0.5^2 of the gap.
        level.setGameTime(40L);
        // The target is 100 − 2 = 98, and 0.75 × 98 = 73.5.
        assertEquals(73.5D, data.pressureAt(level, surface, CENTER, null, config).pressure(), 1.0E-9);
        // Bleed gives the cave a target of 10, which decays to 8, and 0.75 × 8 = 6.
        assertEquals(6.0D, data.pressureAt(level, cave, CENTER, null, config).pressure(), 1.0E-9);

        // A radius of 0 still reaches the own cell's center, 16 blocks away at most.
        assertEquals(0, data.cleanse(level, CENTER.offset(17, 0, 0), 0, 50.0D, config));
        // (59, 64, 59) is about 15.6 blocks from the center, inside the 16-block reach, and the 2
        // matches the cell's two layers, surface and cave.
        assertEquals(2, data.cleanse(level, CENTER.offset(11, 0, 11), 0, 50.0D, config));
        // Cleansing 50 takes the surface from 73.5 to 23.5, while the cave's 6 drops to 0 rather
        // than below it.
        assertEquals(23.5D, data.pressureAt(level, surface, CENTER, null, config).pressure(), 1.0E-9);
        assertEquals(0.0D, data.pressureAt(level, cave, CENTER, null, config).pressure());
        // From the cell's far corner, 21 blocks from its center, a radius of 0 still reaches it.
        assertEquals(1, data.cleanse(level, CENTER.offset(15, 0, 15), 0, 50.0D, config));
    }

    @Test
    void pressureSurvivesSaveAndLoad() {
        config.biomePressureCrossLayerBleedPercent = 0.0D;
        ServerLevel level = level();
        MagiculeEnvironmentData.Context surface = context(level, "surface");
        MagiculeEnvironmentData.get(level).addPressure(level, surface, CENTER, 100.0D, RIMURU, "Rimuru", config);
        // Reading at tick 200 lets the value ramp, so the compared snapshot is not simply zero.
        level.setGameTime(200L);
        MagiculeEnvironmentData.PressureSnapshot before =
                MagiculeEnvironmentData.get(level).pressureAt(level, surface, CENTER, null, config);
        // Saving writes the store into worldDir, which the second server built on the next line
        // must read back.
        level.getDataStorage().save();

        ServerLevel reloaded = level();
        // Set to the same tick so both reads see the same elapsed time; another time would ramp
        // the value differently.
        reloaded.setGameTime(200L);
        assertEquals(before, MagiculeEnvironmentData.get(reloaded).pressureAt(reloaded, surface, CENTER, null, config));
    }
}
