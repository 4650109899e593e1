// Stand-in for Tensura's ChunkStorage: a chunk's magicule pool, starting full at a maximum drawn per chunk within the configured range.
package io.github.manasmods.tensura.storage.chunk;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;

public class ChunkStorage implements IChunk {
    /** The host's chunk magicule settings. */
    public static final Config CONFIG = new Config();

    private double magicule;
    private double maxMagicule;

    /** A pool for the chunk: its maximum is fixed by the chunk position, and it starts full. */
    public ChunkStorage(ChunkPos pos) {
        Random random = new Random(ChunkPos.asLong(pos.x, pos.z));
        this.maxMagicule = CONFIG.minimumMagicule + random.nextDouble() * (CONFIG.maximumMagicule - CONFIG.minimumMagicule);
        this.magicule = this.maxMagicule;
    }

    @Override
    public double getMagicule() {
        return this.magicule;
    }

    @Override
    public void setMagicule(double magicule) {
        this.magicule = magicule;
    }

    @Override
    public double getMaxMagicule() {
        return this.maxMagicule;
    }

    /**
     * Empty here, so nothing is saved; the host marks the chunk for saving.
     */
    @Override
    public void markDirty() {
    }

    public static final class Config {
        /** Lowest maximum a chunk's pool can have. */
        public double minimumMagicule = 1_000.0D;
        /** Highest maximum a chunk's pool can have. */
        public double maximumMagicule = 10_000.0D;
        /** Percent of its maximum a pool refills each second. */
        public double regenerationPercent = 1.0D;
    }
}
