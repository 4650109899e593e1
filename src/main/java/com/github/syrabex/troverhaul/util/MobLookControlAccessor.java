package com.github.syrabex.troverhaul.util;

import net.minecraft.world.entity.ai.control.LookControl;

/**
 * Accessor for a mob's look control.
 */
public interface MobLookControlAccessor {
    /**
     * The troverhaul$ prefix keeps these names from clashing with the mob's own methods.
     */
    LookControl troverhaul$getLookControl();
    void troverhaul$setLookControl(LookControl control);
}
