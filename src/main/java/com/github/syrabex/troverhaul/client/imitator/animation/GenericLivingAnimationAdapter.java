package com.github.syrabex.troverhaul.client.imitator.animation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Base adapter: copies pose, swim, sprint and sneak state from the source onto a living fake.
 */
public class GenericLivingAnimationAdapter implements DisguiseAnimationAdapter {
    @Override
    public void beforeFakeTick(Entity fake, Player source) {
        // The fake entity is a client-side mirror of the source player; disable physics
        // and gravity so the world doesn't move it on its own.
        fake.noPhysics = true;
        fake.setNoGravity(true);
    }

    @Override
    public void afterBasePoseSync(Entity fake, Player source, float partialTick) {
        // Non-living fakes keep whatever pose they have.
        if (!(fake instanceof LivingEntity living)) {
            return;
        }

        Pose sourcePose = source.getPose();
        boolean crawlingOrSwimming = sourcePose == Pose.SWIMMING || source.isVisuallySwimming() || source.isSwimming();

        living.setSwimming(crawlingOrSwimming);
        // Sprint is forced off while crawling or swimming so the two states never display
        // together.
        living.setSprinting(source.isSprinting() && !crawlingOrSwimming);
        living.setShiftKeyDown(source.isShiftKeyDown());
        living.setPose(sourcePose);
    }
}
