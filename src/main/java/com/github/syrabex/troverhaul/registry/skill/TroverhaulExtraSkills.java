/*
 * Declares two extra skills, transmit and family, as deferred entries of the ManasCore skill
 * registry under the troverhaul namespace; register hooks the queue onto the mod event bus so each
 * constructor runs only when NeoForge populates that registry.
 */
package com.github.syrabex.troverhaul.registry.skill;

import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.abilities.skills.extra.TransmitSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TroverhaulExtraSkills {

    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "troverhaul");

    /**
     * Resolves only after registration, so get() before then fails.
     */
    public static final DeferredHolder<ManasSkill, TransmitSkill> TRANSMIT = SKILLS.register("transmit", TransmitSkill::new);
    public static final DeferredHolder<ManasSkill, FamilySkill> FAMILY = SKILLS.register("family", FamilySkill::new);

    private TroverhaulExtraSkills() { }

    public static void register(IEventBus eventBus) {
        SKILLS.register(eventBus);
    }
}
