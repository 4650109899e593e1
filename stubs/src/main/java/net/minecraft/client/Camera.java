// Stand-in for Minecraft's Camera: the render camera's rotation (yaw and pitch in degrees).
package net.minecraft.client;

public class Camera {
    private float yRot;
    private float xRot;

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
