// Stand-in for Minecraft's RandomStrollGoal: now and then a mob picks a nearby spot to walk to (no pathfinding moves it).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final int interval;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 120);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.interval = interval;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** On average once per interval, picks a spot within ten blocks (and seven up or down). */
    @Override
    public boolean canUse() {
        if (this.mob.isVehicle() || this.mob.getRandom().nextInt(this.interval) != 0) {
            return false;
        }
        Vec3 position = getPosition();
        if (position == null) {
            return false;
        }
        // No walk starts, so the goal stops next tick; the game walks to the spot.
        return true;
    }

    protected Vec3 getPosition() {
        return this.mob.position().add(
                this.mob.getRandom().nextInt(21) - 10,
                this.mob.getRandom().nextInt(15) - 7,
                this.mob.getRandom().nextInt(21) - 10);
    }

    /** Goes on while the navigation has somewhere to walk. */
    @Override
    public boolean canContinueToUse() {
        return !this.mob.getNavigation().isDone() && !this.mob.isVehicle();
    }

    @Override
    public void stop() {
        this.mob.getNavigation().stop();
    }
}
