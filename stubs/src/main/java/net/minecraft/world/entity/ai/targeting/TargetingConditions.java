// Stand-in for Minecraft's TargetingConditions: whether one living entity may pick another as a target.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions copy() {
        TargetingConditions copy = new TargetingConditions(this.isCombat);
        copy.range = this.range;
        copy.selector = this.selector;
        return copy;
    }

    /** Limits the distance (negative means no limit). */
    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /**
     * The target must be alive and not itself; for combat it must not be the attacker's ally and
     * the attacker must be able to attack it; and it must be within range and pass the selector.
     */
    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive()) {
            return false;
        }
        if (this.selector != null && !this.selector.test(target)) {
            return false;
        }
        if (attacker != null) {
            if (this.isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) {
                return false;
            }
            // Plain distance; the game also scales range by target visibility and checks line of
            // sight.
            if (this.range > 0.0 && attacker.distanceToSqr(target) > this.range * this.range) {
                return false;
            }
        }
        return true;
    }
}
