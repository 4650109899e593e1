// Stand-in for ManasCore's Skills: an entity's learned skills (SkillStorage is the one implementation).
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface Skills {
    LivingEntity getOwner();

    /** The learned instances, a snapshot in learning order. */
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);

    boolean learnSkill(ManasSkill skill);

    /** Learns the instance itself (UNLOCK_SKILL may refuse); false when the skill is already learned. */
    boolean learnSkill(ManasSkillInstance instance);

    /** Puts the instance in as the learned one of its skill, replacing any other, without learn hooks. */
    void updateSkill(ManasSkillInstance instance, boolean sync);

    boolean forgetSkill(ManasSkill skill);

    boolean forgetSkill(ManasSkill skill, Component message);

    boolean forgetSkill(ResourceLocation skillId);

    boolean forgetSkill(ResourceLocation skillId, Component message);

    boolean forgetSkill(ManasSkillInstance instance);

    /** Forgets the instance (REMOVE_SKILL may refuse); a non-empty message is shown to a player owner. */
    boolean forgetSkill(ManasSkillInstance instance, Component message);

    void markDirty();

    /** Marks the storage dirty when the instance changed. */
    void checkAndMarkDirty(ManasSkillInstance instance);

    /** Ends a hold of the skill in the mode: onRelease runs unless interrupted. */
    void handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean interrupted);
}
