// Stand-in for Tensura's IChunk: a chunk's ambient magicule pool.
package io.github.manasmods.tensura.storage.chunk;

public interface IChunk {
    double getMagicule();

    void setMagicule(double magicule);

    /** The level the pool refills to. */
    double getMaxMagicule();

    /** Marks the pool changed, so the host saves it. */
    void markDirty();
}
