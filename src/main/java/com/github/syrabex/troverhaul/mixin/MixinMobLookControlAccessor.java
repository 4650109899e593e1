/*
 * Exposes Mob's lookControl field through the MobLookControlAccessor interface so that other code
 * can read it and swap in a replacement. @Mutable is what lets the setter assign the field even
 * when it is declared final.
 */
package com.github.syrabex.troverhaul.mixin;

import com.github.syrabex.troverhaul.util.MobLookControlAccessor;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MixinMobLookControlAccessor extends MobLookControlAccessor {
    @Override
    @Accessor(value = "lookControl", remap = false)
    LookControl troverhaul$getLookControl();

    @Override
    @Accessor(value = "lookControl", remap = false)
    @Mutable
    void troverhaul$setLookControl(LookControl lookControl);
}
