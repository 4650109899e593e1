// Stand-in for Minecraft's DifficultyInstance: the difficulty in effect at a place (the stand-in does not scale it by time).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) {
        this.base = base;
    }
}
