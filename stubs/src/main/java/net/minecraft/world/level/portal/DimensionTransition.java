// Stand-in for Minecraft's DimensionTransition: where an entity changing dimension lands, and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock,
                                  PostDimensionTransition postDimensionTransition) {
    /** Would play the portal travel sound to a player; the stand-in host has no sound, so nothing happens. */
    public static final PostDimensionTransition PLAY_PORTAL_SOUND = entity -> {
    };
    /** Would keep the arrival chunk loaded for a while; the stand-in host keeps every level loaded, so nothing happens. */
    public static final PostDimensionTransition PLACE_PORTAL_TICKET = entity -> {
    };

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition postDimensionTransition) {
        this(newLevel, pos, speed, yRot, xRot, false, postDimensionTransition);
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);

        default PostDimensionTransition then(PostDimensionTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
