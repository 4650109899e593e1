// Stand-in for Minecraft's client Input: the movement impulses and key states read from the keyboard each tick.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean jumping;
    public boolean shiftKeyDown;
}
