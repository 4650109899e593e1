/*
 * Collects twenty unique skills into one deferred register bound to the ManasCore skill registry
 * under the troverhaul namespace. Each holder is filled in by NeoForge when that registry is
 * built, using the supplier given here. Only the imitator holder is wrapped in an Optional and
 * typed to the base ManasSkill. The class only queues entries; nothing is created until register
 * has attached the queue to the mod event bus and the registration event fires.
 */
package com.github.syrabex.troverhaul.registry.skill;

import com.github.syrabex.troverhaul.abilities.skills.unique.AvengerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.AwakenerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.GuideSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.LeaderSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManufacturerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.MegalomaniaSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.OvercomerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ParanoiaSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.PlannerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.PortfolioSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ResponderSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.ScavengerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.SentientBeingSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.SpiralBodySkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.SupporterSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.TempterSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.imitator.ImitatorSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Final with a private constructor, so it serves only as a static holder of registry entries.
 */
public final class TroverhaulUniqueSkills {
    /**
     * Declared before every holder because static initialisers run top to bottom and each one
     * below calls register on this field.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "troverhaul");

    /**
     * Each entry pairs a path under troverhaul with a constructor reference; a path repeated in
     * this register is rejected when the duplicate is added.
     */
    public static final DeferredHolder<ManasSkill, ManipulatorSkill> MANIPULATOR        = SKILLS.register("manipulator", ManipulatorSkill::new);
    public static final DeferredHolder<ManasSkill, AvengerSkill> AVENGER                = SKILLS.register("avenger", AvengerSkill::new);
    public static final DeferredHolder<ManasSkill, SentientBeingSkill> SENTIENT_BEING   = SKILLS.register("sentient_being", SentientBeingSkill::new);
    public static final DeferredHolder<ManasSkill, TempterSkill> TEMPTER                = SKILLS.register("tempter", TempterSkill::new);
    /**
     * LooterSkill and ImitatorSkill come from their own subpackages but are registered the same
     * way as the rest.
     */
    public static final DeferredHolder<ManasSkill, LooterSkill> LOOTER                  = SKILLS.register("looter", LooterSkill::new);
    public static final DeferredHolder<ManasSkill, AwakenerSkill> AWAKENER              = SKILLS.register("awakener", AwakenerSkill::new);
    public static final DeferredHolder<ManasSkill, OvercomerSkill> OVERCOMER            = SKILLS.register("overcomer", OvercomerSkill::new);
    public static final DeferredHolder<ManasSkill, SupporterSkill> SUPPORTER            = SKILLS.register("supporter", SupporterSkill::new);
    public static final DeferredHolder<ManasSkill, GuideSkill> GUIDE                    = SKILLS.register("guide", GuideSkill::new);
    /**
     * Optional.of never yields an empty Optional, so this is always present; the holder's value
     * type is ManasSkill rather than ImitatorSkill, so callers receive the base type from get().
     */
    public static final Optional<DeferredHolder<ManasSkill, ManasSkill>> IMITATOR       = Optional.of(SKILLS.register("imitator", ImitatorSkill::new));
    public static final DeferredHolder<ManasSkill, ResponderSkill> RESPONDER            = SKILLS.register("responder", ResponderSkill::new);
    public static final DeferredHolder<ManasSkill, SpiralBodySkill> SPIRAL_BODY         = SKILLS.register("spiral_body", SpiralBodySkill::new);
    public static final DeferredHolder<ManasSkill, ParanoiaSkill> PARANOIA              = SKILLS.register("paranoia", ParanoiaSkill::new);
    public static final DeferredHolder<ManasSkill, PortfolioSkill> PORTFOLIO            = SKILLS.register("portfolio", PortfolioSkill::new);
    public static final DeferredHolder<ManasSkill, MegalomaniaSkill> MEGALOMANIA        = SKILLS.register("megalomania", MegalomaniaSkill::new);
    public static final DeferredHolder<ManasSkill, CarnationSkill> CARNATION            = SKILLS.register("carnation", CarnationSkill::new);
    public static final DeferredHolder<ManasSkill, LeaderSkill> LEADER                  = SKILLS.register("leader", LeaderSkill::new);
    public static final DeferredHolder<ManasSkill, ScavengerSkill> SCAVENGER            = SKILLS.register("scavenger", ScavengerSkill::new);
    public static final DeferredHolder<ManasSkill, PlannerSkill> PLANNER                = SKILLS.register("planner", PlannerSkill::new);
    /**
     * Holders across this class are read through get(), which works only once the skill registry
     * has been populated.
     */
    public static final DeferredHolder<ManasSkill, ManufacturerSkill> MANUFACTURER      = SKILLS.register("manufacturer", ManufacturerSkill::new);

    private TroverhaulUniqueSkills() { }

    /**
     * Call once during mod construction, after this class's static fields have run.
     */
    public static void register(IEventBus eventBus) {
        // Calling this method first triggers class initialisation, so all twenty suppliers are
        // queued before the register is attached; attaching the same register to a second bus is
        // refused by NeoForge.
        SKILLS.register(eventBus);
    }
}
