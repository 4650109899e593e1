// Stand-in for Minecraft's NearestAttackableTargetGoal: a mob targets the nearest attackable entity of a class in range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
        // Kept as given, whereas vanilla halves the interval and rounds up, so 10 becomes 5.
        this.randomInterval = randomInterval;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance());
    }

    @Override
    public boolean canUse() {
        if (this.randomInterval > 0 && this.mob.getRandom().nextInt(this.randomInterval) != 0) {
            return false;
        }
        findTarget();
        return this.target != null;
    }

    /** The nearest entity of the class within follow range that the conditions allow. */
    protected void findTarget() {
        double range = getFollowDistance();
        AABB area = this.mob.getBoundingBox().inflate(range, 4.0, range);
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (T candidate : this.mob.level().getEntitiesOfClass(this.targetType, area, entity -> true)) {
            if (canAttack(candidate, this.targetConditions.copy().range(range))) {
                // Measured from the mob's position, whereas vanilla measures from its eye height
                // when picking the nearest.
                double distance = this.mob.distanceToSqr(candidate);
                if (distance < best) {
                    best = distance;
                    nearest = candidate;
                }
            }
        }
        this.target = nearest;
    }

    @Override
    public void start() {
        this.mob.setTarget(this.target);
        super.start();
    }
}
