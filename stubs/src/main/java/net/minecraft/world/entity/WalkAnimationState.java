// Stand-in for Minecraft's WalkAnimationState: the limb-swing speed and position a living entity's walk is drawn from.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** Moves the speed toward the new speed by the factor (1 = at once) and advances the position by it. */
    public void update(float newSpeed, float factor) {
        this.speed += (newSpeed - this.speed) * factor;
        this.position += this.speed;
    }

    public float speed() {
        return this.speed;
    }

    public float position() {
        return this.position;
    }
}
