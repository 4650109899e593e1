/*
 * Declares a harmful mob effect with colour 0x8F6BFF and only MobEffect's default behaviour.
 */
package com.github.syrabex.troverhaul.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MirrorIllusionEffect extends MobEffect {
    public MirrorIllusionEffect() {
        super(MobEffectCategory.HARMFUL, 0x8F6BFF);
    }
}
