// Stand-in for Tensura's TensuraMobEffectInstance: the source (entity and ability) the host records on every effect instance.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface TensuraMobEffectInstance {
    @Nullable
    UUID tensura$getSource();

    void tensura$setSource(@Nullable UUID source);

    /** Whether an ability is recorded as the source of this effect. */
    boolean tensura$hasAbility();

    @Nullable
    SourceAbility tensura$getSourceAbility();

    void tensura$setSourceAbility(@Nullable ManasSkill skill, int mode);

    /** The ability (and its mode) that applied an effect. */
    final class SourceAbility {
        private final ManasSkill skill;
        private final int mode;

        public SourceAbility(ManasSkill skill, int mode) {
            this.skill = skill;
            this.mode = mode;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public int getMode() {
            return mode;
        }
    }
}
