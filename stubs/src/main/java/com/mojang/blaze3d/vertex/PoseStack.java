// Stand-in for Blaze3D's PoseStack: a stack of translations (rotation and scale are not kept).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.push(new double[] {0.0D, 0.0D, 0.0D});
    }

    public void pushPose() {
        this.stack.push(this.stack.peek().clone());
    }

    public void popPose() {
        if (this.stack.size() <= 1) {
            throw new IllegalStateException("PoseStack popped more often than pushed");
        }
        this.stack.pop();
    }

    /**
     * Adds in doubles, where the game's PoseStack casts the offsets to float.
     */
    public void translate(double x, double y, double z) {
        double[] top = this.stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    /** The current x translation. */
    public double translationX() {
        return this.stack.peek()[0];
    }

    /** The current y translation. */
    public double translationY() {
        return this.stack.peek()[1];
    }
}
