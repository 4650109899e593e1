// Stand-in for Tensura's AbilitySlot: one activation slot holding a skill and the mode it is used in.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import org.jetbrains.annotations.Nullable;

public class AbilitySlot {
    @Nullable
    private ManasSkill skill;
    private int mode;

    public AbilitySlot() {
    }

    @Nullable
    public ManasSkill getSkill() {
        return skill;
    }

    public void setSkill(@Nullable ManasSkill skill) {
        this.skill = skill;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
