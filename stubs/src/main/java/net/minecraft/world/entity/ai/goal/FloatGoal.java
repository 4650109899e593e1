// Stand-in for Minecraft's FloatGoal: a mob swims up while in water (the stand-in host has no fluids, so it never runs).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.JUMP));
    }

    /** No block of the stand-in host is a fluid, so a mob is never in water or lava. */
    @Override
    public boolean canUse() {
        return false;
    }
}
