// Stand-in for Tensura's WarpPoint: a named spot a player can warp to, and the kinds of instant transmission.
package io.github.manasmods.tensura.storage.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record WarpPoint(String name, ResourceKey<Level> dimension, Vec3 position) {
    public enum TransmissionType {
        ABILITY
    }
}
