// Stand-in for Minecraft's MobEffectInstance: an effect with duration and amplifier that counts down; it carries the host's source record.
package net.minecraft.world.effect;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;

import java.util.UUID;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

/**
 * Holds an effect, duration, amplifier and display flags, and counts the duration down; unlike
 * Minecraft's, tick takes no entity and never applies the effect or runs a hidden effect.
 */
public class MobEffectInstance implements TensuraMobEffectInstance {
    /** Duration that never runs out. */
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    // What the host mixes into every effect instance: who applied it, and with which ability.
    @Nullable
    private UUID source;
    @Nullable
    private SourceAbility sourceAbility;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    /**
     * The hidden effect is dropped here, while Minecraft keeps it to take over when this one ends.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
                             @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    /** Counts one tick down; returns whether the effect is still running. */
    public boolean tick() {
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    @Nullable
    public UUID tensura$getSource() {
        return source;
    }

    @Override
    public void tensura$setSource(@Nullable UUID source) {
        this.source = source;
    }

    @Override
    public boolean tensura$hasAbility() {
        return sourceAbility != null;
    }

    @Override
    @Nullable
    public SourceAbility tensura$getSourceAbility() {
        return sourceAbility;
    }

    @Override
    public void tensura$setSourceAbility(@Nullable ManasSkill skill, int mode) {
        this.sourceAbility = skill == null ? null : new SourceAbility(skill, mode);
    }

    @Override
    public String toString() {
        // Unlike Minecraft, which leaves out the x part at amplifier 0, this always prints it:
        // amplifier 0 gives x 1.
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
