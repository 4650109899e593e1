// Stand-in for Tensura's player data storage: the ITensuraPlayer kept per player.
package io.github.manasmods.tensura.storage.player;

import java.util.ArrayList;
import java.util.List;

public class PlayerDataStorage implements ITensuraPlayer {
    private int maxWarpPoints = 1;
    private final List<WarpPoint> warpPoints = new ArrayList<>();

    @Override
    public int getMaxWarpPoints() {
        return this.maxWarpPoints;
    }

    @Override
    public void setMaxWarpPoints(int max) {
        this.maxWarpPoints = max;
    }

    @Override
    public void removeWarpPointOverMax(int amount) {
        for (int i = 0; i < amount && this.warpPoints.size() > this.maxWarpPoints; i++) {
            this.warpPoints.remove(this.warpPoints.size() - 1);
        }
    }

    /** The stand-in keeps the data on the one shared player object, so there is nothing to send. */
    @Override
    public void markDirty() {
    }
}
