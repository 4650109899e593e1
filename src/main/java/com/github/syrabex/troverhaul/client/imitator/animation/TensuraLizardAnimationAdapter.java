/*
 * Forces the fake lizard into the swimming pose, with sprinting off, whenever the source swims or
 * crawls. This happens even if the source's own pose, which the base sync copies, says otherwise.
 */
package com.github.syrabex.troverhaul.client.imitator.animation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

public final class TensuraLizardAnimationAdapter extends GenericLivingAnimationAdapter {
    @Override
    public void afterBasePoseSync(Entity fake, Player source, float partialTick) {
        super.afterBasePoseSync(fake, source, partialTick);
        if (!(fake instanceof LivingEntity living)) {
            return;
        }

        boolean crawlOrSwim = source.getPose() == Pose.SWIMMING || source.isVisuallySwimming() || source.isSwimming();
        // Covers the case where isSwimming or isVisuallySwimming is true but the copied source
        // pose is not SWIMMING.
        if (crawlOrSwim) {
            living.setSwimming(true);
            living.setPose(Pose.SWIMMING);
            living.setSprinting(false);
        }
    }
}
