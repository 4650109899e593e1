// Stand-in for Minecraft's StructureStart: one placed structure, its chunk and bounding box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final BoundingBox boundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox boundingBox) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.boundingBox = boundingBox;
    }

    /** A start with a structure; the empty start (no structure) is not valid. */
    public boolean isValid() {
        return this.structure != null;
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    public BoundingBox getBoundingBox() {
        return this.boundingBox;
    }
}
