// Stand-in for Minecraft's Difficulty: the game difficulty settings.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;
}
