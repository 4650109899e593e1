// Stand-in for Minecraft's PotionContents: the effects a potion item carries.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    /**
     * Visits custom effects only, where the game also visits the base potion's effects.
     */
    public void forEachEffect(Consumer<MobEffectInstance> action) {
        for (MobEffectInstance effect : this.customEffects) {
            action.accept(effect);
        }
    }
}
