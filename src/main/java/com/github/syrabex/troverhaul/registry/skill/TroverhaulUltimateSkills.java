/*
 * Lists ten ultimate skills as deferred entries of the ManasCore skill registry in the troverhaul
 * namespace. Loading the class queues every entry, each created by its no-argument constructor.
 * register then binds the queue to the mod event bus, and the holders become usable only after
 * that registry has been filled.
 */
package com.github.syrabex.troverhaul.registry.skill;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.AmaltheaSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.AmaterasuSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.AsmodeusSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.DeusExMachinaSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.HasturSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.MammonSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.RexSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.SusanooSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.TsukuyomiSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.WorldMapSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TroverhaulUltimateSkills {

    /**
     * Must stay above the holders: static fields initialise in textual order, and the holder
     * initialisers below dereference this register.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "troverhaul");

    /**
     * The method reference is a supplier, so AmaltheaSkill is constructed once, during the
     * registry event, not when this field is set.
     */
    public static final DeferredHolder<ManasSkill, AmaltheaSkill> AMALTHEA      = SKILLS.register("amalthea", AmaltheaSkill::new);
    public static final DeferredHolder<ManasSkill, RexSkill> REX                  = SKILLS.register("rex", RexSkill::new);
    public static final DeferredHolder<ManasSkill, MammonSkill> MAMMON            = SKILLS.register("mammon", MammonSkill::new);
    public static final DeferredHolder<ManasSkill, AsmodeusSkill> ASMODEUS        = SKILLS.register("asmodeus", AsmodeusSkill::new);
    public static final DeferredHolder<ManasSkill, HasturSkill> HASTUR            = SKILLS.register("hastur", HasturSkill::new);
    public static final DeferredHolder<ManasSkill, TsukuyomiSkill> TSUKUYOMI      = SKILLS.register("tsukuyomi", TsukuyomiSkill::new);
    public static final DeferredHolder<ManasSkill, AmaterasuSkill> AMATERASU      = SKILLS.register("amaterasu", AmaterasuSkill::new);
    /**
     * Ids are lowercase with underscores, as registry paths require; the field names mirror them
     * in upper case.
     */
    public static final DeferredHolder<ManasSkill, DeusExMachinaSkill> DEUS_EX_MACHINA = SKILLS.register("deus_ex_machina", DeusExMachinaSkill::new);
    public static final DeferredHolder<ManasSkill, WorldMapSkill> WORLD_MAP       = SKILLS.register("world_map", WorldMapSkill::new);
    public static final DeferredHolder<ManasSkill, SusanooSkill> SUSANOO          = SKILLS.register("susanoo", SusanooSkill::new);

    private TroverhaulUltimateSkills() { }

    /**
     * Invoking this static method loads the class first, so all ten entries are already queued
     * when the register joins the bus.
     */
    public static void register(IEventBus eventBus) {
        SKILLS.register(eventBus);
    }
}
