// Stand-in for Tensura's ability storage: presets of three activation slots each, one preset active.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AbilityStorage implements IAbility {
    /** Slots per preset: one per activation key (slot 1 to 3). */
    public static final int SLOTS = 3;
    public static final int PRESETS = 1;

    private final List<List<AbilitySlot>> presets = new ArrayList<>();
    private final int activePreset = 0;

    public AbilityStorage() {
        for (int p = 0; p < PRESETS; p++) {
            List<AbilitySlot> slots = new ArrayList<>();
            for (int i = 0; i < SLOTS; i++) slots.add(new AbilitySlot());
            presets.add(slots);
        }
    }

    @Override
    public List<AbilitySlot> getAbilitySlots() {
        return Collections.unmodifiableList(presets.get(activePreset));
    }

    @Override
    @Nullable
    public AbilitySlot getAbilitySlot(int slot) {
        List<AbilitySlot> slots = presets.get(activePreset);
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : null;
    }

    @Override
    public void setAbilitySlot(int slot, @Nullable ManasSkill skill, int mode) {
        AbilitySlot target = getAbilitySlot(slot);
        if (target == null) return;
        target.setSkill(skill);
        target.setMode(mode);
        markDirty();
    }

    @Override
    public boolean removeSkillFromPresets(ManasSkill skill) {
        boolean removed = false;
        for (List<AbilitySlot> slots : presets) {
            for (AbilitySlot slot : slots) {
                if (slot.getSkill() == skill) {
                    slot.setSkill(null);
                    slot.setMode(0);
                    removed = true;
                }
            }
        }
        return removed;
    }

    @Override
    public void markDirty() {
    }
}
