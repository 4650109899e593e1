// Stand-in for Tensura's TensuraMobEffect: the base class of the host's status effects.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import net.minecraft.world.effect.MobEffectCategory;

public class TensuraMobEffect extends MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** Adds the effect to the target, credited to the source entity and the source ability (mode 0). */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable LivingEntity source,
                                    @Nullable ManasSkill skill) {
        return addEffect(target, effect, source, skill, 0);
    }

    /** Adds the effect to the target, credited to the source entity and the source ability in the mode. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable LivingEntity source,
                                    @Nullable ManasSkill skill, int mode) {
        if (source != null) effect.tensura$setSource(source.getUUID());
        if (skill != null) effect.tensura$setSourceAbility(skill, mode);
        return target.addEffect(effect, source);
    }

    /**
     * Removes the entity's effects whose type matches the predicate; true when any was removed.
     * The power is what the host weighs against effects that resist removal; none do here.
     */
    public static boolean removePredicateEffect(LivingEntity entity, Predicate<Holder<MobEffect>> predicate, double power) {
        List<Holder<MobEffect>> matching = new ArrayList<>();
        for (MobEffectInstance active : entity.getActiveEffects()) {
            if (predicate.test(active.getEffect())) matching.add(active.getEffect());
        }
        boolean removed = false;
        for (Holder<MobEffect> effect : matching) {
            removed |= entity.removeEffect(effect);
        }
        return removed;
    }
}
