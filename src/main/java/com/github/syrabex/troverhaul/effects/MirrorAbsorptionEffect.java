/*
 * Declares a harmful mob effect with colour 0xBFEFFF and no behaviour beyond MobEffect's own.
 */
package com.github.syrabex.troverhaul.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MirrorAbsorptionEffect extends MobEffect {
    public MirrorAbsorptionEffect() {
        super(MobEffectCategory.HARMFUL, 0xBFEFFF);
    }
}
