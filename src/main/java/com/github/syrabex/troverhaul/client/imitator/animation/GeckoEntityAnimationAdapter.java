/*
 * A generic living adapter that can also make swimming or flight states override the base pose
 * copy, each enabled by a constructor flag. The base sync runs first, and the flag-gated blocks
 * then rewrite its result.
 */
package com.github.syrabex.troverhaul.client.imitator.animation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

public class GeckoEntityAnimationAdapter extends GenericLivingAnimationAdapter {
    private final boolean supportsSwim;
    private final boolean supportsFlight;

    public GeckoEntityAnimationAdapter(boolean supportsSwim, boolean supportsFlight) {
        this.supportsSwim = supportsSwim;
        this.supportsFlight = supportsFlight;
    }

    @Override
    public void afterBasePoseSync(Entity fake, Player source, float partialTick) {
        // The base pose copy runs first so the adjustments below take effect instead of being
        // overwritten by it.
        super.afterBasePoseSync(fake, source, partialTick);
        if (!(fake instanceof LivingEntity living)) {
            return;
        }

        boolean sourceSwim = source.getPose() == Pose.SWIMMING
                || source.isVisuallySwimming() || source.isSwimming();
        // Forces the swimming pose even when the source is only swimming by flag while its pose is
        // something else.
        if (supportsSwim && sourceSwim) {
            living.setSwimming(true);
            living.setPose(Pose.SWIMMING);
            living.setSprinting(false);
        }

        // Runs after the swim block, so with both flags set a source that is swimming and flying
        // ends up standing, not swimming. Creative flying and elytra gliding both count as flight.
        if (supportsFlight && (source.getAbilities().flying || source.isFallFlying())) {
            fake.setOnGround(false);
            fake.setNoGravity(true);
            living.setSwimming(false);
            living.setPose(Pose.STANDING);
        }
    }
}
