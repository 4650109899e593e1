// Stand-in for Minecraft's LookAtPlayerGoal: a mob picks the nearest entity of a type within range and looks at it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected Entity lookAt;
    protected final float lookDistance;
    protected final Class<? extends LivingEntity> lookAtType;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    /** Picks the nearest living entity of the type within the look distance. */
    @Override
    public boolean canUse() {
        // Tries every tick and has no look time limit; the game tries by chance and stops after a
        // while.
        Entity nearest = null;
        double best = (double) lookDistance * lookDistance;
        for (Entity entity : mob.level().getAllEntities()) {
            if (entity == mob || !lookAtType.isInstance(entity) || !entity.isAlive()) {
                continue;
            }
            double distance = entity.position().distanceToSqr(mob.position());
            if (distance <= best) {
                best = distance;
                nearest = entity;
            }
        }
        this.lookAt = nearest;
        return nearest != null;
    }

    /** Goes on while the target lives and stays within the look distance. */
    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive()
                && lookAt.position().distanceToSqr(mob.position()) <= (double) lookDistance * lookDistance;
    }

    @Override
    public void stop() {
        this.lookAt = null;
    }

    @Override
    public void tick() {
        if (lookAt != null && lookAt.isAlive()) {
            mob.getLookControl().setLookAt(lookAt, 10.0F, 40.0F);
        }
    }
}
