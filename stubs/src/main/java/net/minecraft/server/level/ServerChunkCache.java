// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, as the level holds them.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return this.level.hasChunk(x, z);
    }

    /** The chunk when loaded (or when load asks for it); null otherwise. Nothing is generated. */
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // status is ignored; Minecraft generates the chunk up to it.
        return load || hasChunk(x, z) ? this.level.getChunk(x, z) : null;
    }

    /** The chunk only if it is loaded, without loading it. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return hasChunk(x, z) ? this.level.getChunk(x, z) : null;
    }
}
