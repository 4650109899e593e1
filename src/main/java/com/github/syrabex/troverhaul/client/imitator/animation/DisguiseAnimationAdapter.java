package com.github.syrabex.troverhaul.client.imitator.animation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-only hooks for keeping a fake entity's visual state aligned with its source player.
 * Adapters should only touch render-facing and side-neutral entity state.
 */
public interface DisguiseAnimationAdapter {
    /**
     * Called once when the fake is built, before any tick or render hook.
     */
    default void onCreated(Entity fake, Player source, CompoundTag disguiseData) {
    }

    default void beforeFakeTick(Entity fake, Player source) {
    }

    default void afterFakeTick(Entity fake, Player source) {
    }

    /**
     * Runs after the fake's pose was copied from the source, so adapters may override that copied
     * state here.
     */
    default void afterBasePoseSync(Entity fake, Player source, float partialTick) {
    }

    default void beforeRender(Entity fake, Player source, float partialTick) {
    }
}
