// Stand-in for Tensura's AreaMagiculeHelper: the ambient magicules of the chunks around an entity.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.chunk.ChunkStorage;

import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class AreaMagiculeHelper {
    private AreaMagiculeHelper() {
    }

    /** Magicules of the entity's chunk, or the mean over the 3x3 chunks around it. */
    public static double getMagicule(Entity entity, boolean surrounding) {
        return area(entity, surrounding, ChunkStorage::getMagicule);
    }

    /** Maximum magicules of the entity's chunk, or the mean over the 3x3 chunks around it. */
    public static double getMaxMagicule(Entity entity, boolean surrounding) {
        return area(entity, surrounding, ChunkStorage::getMaxMagicule);
    }

    /** Magicules per second the entity's chunk refills by. */
    public static double getMagiculeRegenerationRate(Entity entity) {
        return getMaxMagicule(entity, false) * ChunkStorage.CONFIG.regenerationPercent / 100.0D;
    }

    private static double area(Entity entity, boolean surrounding, ToDoubleFunction<ChunkStorage> value) {
        Level level = entity.level();
        int chunkX = entity.blockPosition().getX() >> 4;
        int chunkZ = entity.blockPosition().getZ() >> 4;
        int radius = surrounding ? 1 : 0;
        double total = 0.0D;
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!level.hasChunk(chunkX + dx, chunkZ + dz)) {
                    continue;
                }
                total += value.applyAsDouble(TensuraStorages.getChunkFrom(level.getChunk(chunkX + dx, chunkZ + dz)));
                count++;
            }
        }
        return count == 0 ? 0.0D : total / count;
    }
}
