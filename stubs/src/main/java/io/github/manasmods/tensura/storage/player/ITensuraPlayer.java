// Stand-in for Tensura's ITensuraPlayer: a player's host data (warp points and how many may be kept).
package io.github.manasmods.tensura.storage.player;

public interface ITensuraPlayer {
    int getMaxWarpPoints();

    void setMaxWarpPoints(int max);

    /** Drops up to amount warp points from the end of the list while there are more than the maximum. */
    void removeWarpPointOverMax(int amount);

    /** Marks the data changed, so the host sends it to the client. */
    void markDirty();
}
