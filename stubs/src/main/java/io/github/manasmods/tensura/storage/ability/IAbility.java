// Stand-in for Tensura's IAbility: an entity's ability slots (the skills bound to the activation keys).
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IAbility {
    /** The slots of the active preset, in key order. */
    List<AbilitySlot> getAbilitySlots();

    @Nullable
    AbilitySlot getAbilitySlot(int slot);

    /** Binds the skill, in the given mode, to the slot of the active preset. */
    void setAbilitySlot(int slot, @Nullable ManasSkill skill, int mode);

    /** Clears the skill from every slot of every preset; true when any slot held it. */
    boolean removeSkillFromPresets(ManasSkill skill);

    void markDirty();
}
