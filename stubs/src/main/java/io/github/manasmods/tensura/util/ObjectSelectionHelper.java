// Stand-in for Tensura's ObjectSelectionHelper: what an entity is looking at (the nearest entity on its look ray, or the block hit).
package io.github.manasmods.tensura.util;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    /** The nearest living entity on the look ray within range, not behind a block; allies only when asked. */
    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean includeAllies) {
        return getTargetingEntity(LivingEntity.class, user, range, 0.0D, includeAllies, false, false);
    }

    /** As above; throughBlocks lets the ray pass blocks. */
    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity user, double range, boolean includeAllies, boolean throughBlocks) {
        return getTargetingEntity(LivingEntity.class, user, range, 0.0D, includeAllies, throughBlocks, false);
    }

    /**
     * The nearest entity of the class on the user's look ray within range. Each entity's box is
     * widened by inflate for the hit test; allies count only when includeAllies, blocks stop the
     * ray unless throughBlocks, spectators count only when includeSpectators.
     */
    @Nullable
    public static <T extends Entity> T getTargetingEntity(Class<T> type, LivingEntity user, double range, double inflate,
                                                          boolean includeAllies, boolean throughBlocks,
                                                          boolean includeSpectators) {
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        double maxDistanceSqr = range * range;
        if (!throughBlocks) {
            BlockHitResult blockHit = user.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, user));
            if (blockHit.getType() != HitResult.Type.MISS) maxDistanceSqr = blockHit.getLocation().distanceToSqr(eye);
        }
        double limit = maxDistanceSqr;
        AABB area = user.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D + inflate);
        List<T> candidates = user.level().getEntitiesOfClass(type, area, target -> target != user
                && target.isAlive()
                && (includeSpectators || !(target instanceof Player player && player.isSpectator()))
                && (includeAllies || !target.isAlliedTo(user)));
        return candidates.stream()
                .filter(target -> target.getBoundingBox().inflate(inflate).clip(eye, end)
                        .map(hit -> hit.distanceToSqr(eye) <= limit).orElse(false))
                .min(Comparator.comparingDouble(target -> target.getBoundingBox().inflate(inflate).clip(eye, end)
                        .map(hit -> hit.distanceToSqr(eye)).orElse(Double.MAX_VALUE)))
                .orElse(null);
    }

    /** The block the player looks at within range (a miss at the range's end when none). */
    /** The point an entity stands on in the block: the centre of its floor. */
    public static Vec3 getFloorPos(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    public static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid, double range) {
        return getPlayerPOVHitResult(level, player, fluid, ClipContext.Block.OUTLINE, range);
    }

    public static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid,
                                                       ClipContext.Block block, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        return level.clip(new ClipContext(eye, end, block, fluid, player));
    }
}
