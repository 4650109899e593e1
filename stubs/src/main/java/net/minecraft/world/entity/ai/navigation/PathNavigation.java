// Stand-in for Minecraft's PathNavigation: where a mob was told to walk (kept; no pathfinding moves it).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    protected final Mob mob;
    private Entity targetEntity;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** Sets out toward the entity; true when a path was started. */
    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        return entity != null;
    }

    /** True when the mob has nowhere to walk. */
    public boolean isDone() {
        // Stays false until stop, even on arrival.
        return targetEntity == null;
    }

    public void stop() {
        this.targetEntity = null;
    }
}
