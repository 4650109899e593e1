package com.github.syrabex.troverhaul.client.imitator.animation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Used for every player disguise regardless of entity type.
 */
public final class PlayerDisguiseAnimationAdapter extends GenericLivingAnimationAdapter {
    @Override
    public void afterBasePoseSync(Entity fake, Player source, float partialTick) {
        super.afterBasePoseSync(fake, source, partialTick);
        if (fake instanceof Player fakePlayer) {
            // Copying the smoothed bob keeps walk/idle transitions visually anchored
            // to the source player.
            fakePlayer.oBob = source.oBob;
            fakePlayer.bob = source.bob;
        }
    }
}
