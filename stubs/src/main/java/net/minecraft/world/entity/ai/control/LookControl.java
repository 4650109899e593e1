// Stand-in for Minecraft's LookControl: where a mob wants to look (the point is kept; nothing turns the head).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** Aims at the entity's eyes. */
    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        // Unlike the game, turn speeds are ignored.
        setLookAt(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtCooldown = true;
    }
}
