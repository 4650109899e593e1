// Replacement for the Imitation Core API's ImitatorSkillCopyPolicy: which of a form's skills a transform copies, and how.
package com.github.syrabex.imitationcoreapi.api.imitator;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * @param maximumCopiedSkills      at most this many skills are copied
 * @param minimumSourceMastery     a recorded skill below this mastery is not copied
 * @param masteryMultiplier        copied mastery = recorded mastery times this
 * @param temporaryRemoveTime      remove time the copied skills are learned with
 * @param deniedSkills             skill ids never copied
 * @param allowUnclassifiedSkills  skills with no Tensura skill type may be copied
 * @param allowUniqueSkills        unique skills may be copied
 * @param allowUltimateSkills      ultimate skills may be copied
 */
public record ImitatorSkillCopyPolicy(int maximumCopiedSkills, double minimumSourceMastery, double masteryMultiplier,
                                      int temporaryRemoveTime, Set<ResourceLocation> deniedSkills,
                                      boolean allowUnclassifiedSkills, boolean allowUniqueSkills,
                                      boolean allowUltimateSkills) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int maximumCopiedSkills = 16;
        private double minimumSourceMastery;
        private double masteryMultiplier = 1.0;
        private int temporaryRemoveTime = -2;
        private Set<ResourceLocation> deniedSkills = Set.of();
        private boolean allowUnclassifiedSkills;
        private boolean allowUniqueSkills;
        private boolean allowUltimateSkills;

        private Builder() {
        }

        public Builder maximumCopiedSkills(int value) {
            this.maximumCopiedSkills = value;
            return this;
        }

        public Builder minimumSourceMastery(double value) {
            this.minimumSourceMastery = value;
            return this;
        }

        public Builder masteryMultiplier(double value) {
            this.masteryMultiplier = value;
            return this;
        }

        public Builder temporaryRemoveTime(int value) {
            this.temporaryRemoveTime = value;
            return this;
        }

        public Builder deniedSkills(Set<ResourceLocation> value) {
            this.deniedSkills = Set.copyOf(value);
            return this;
        }

        public Builder allowUnclassifiedSkills(boolean value) {
            this.allowUnclassifiedSkills = value;
            return this;
        }

        public Builder allowUniqueSkills(boolean value) {
            this.allowUniqueSkills = value;
            return this;
        }

        public Builder allowUltimateSkills(boolean value) {
            this.allowUltimateSkills = value;
            return this;
        }

        public ImitatorSkillCopyPolicy build() {
            return new ImitatorSkillCopyPolicy(maximumCopiedSkills, minimumSourceMastery, masteryMultiplier,
                    temporaryRemoveTime, deniedSkills, allowUnclassifiedSkills, allowUniqueSkills, allowUltimateSkills);
        }
    }
}
