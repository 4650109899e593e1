/*
 * Exposes the mod's skill holders from one class by aliasing the fields of the unique, extra and
 * ultimate category registries, and drives their registration through register. The aliases are
 * read during static initialisation, so they are the same holder objects the category classes own,
 * and no new registration happens here. register attaches the extra, unique, ultimate and holy
 * magic registers to the mod bus in that order and then logs. Holders resolve only after the
 * registry events, so get on any of them, including getLooterSkill, has to wait until then.
 */
package com.github.syrabex.troverhaul.registry;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.abilities.skills.extra.TransmitSkill;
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
import com.github.syrabex.troverhaul.abilities.skills.unique.looter.LooterSkill;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulExtraSkills;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulHolyMagics;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulUltimateSkills;
import com.github.syrabex.troverhaul.registry.skill.TroverhaulUniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SkillRegistry {

    /**
     * Each field copies the holder reference, not the skill, so resolving through this class or
     * the category class gives the same instance.
     */
    public static final DeferredHolder<ManasSkill, ManipulatorSkill> MANIPULATOR = TroverhaulUniqueSkills.MANIPULATOR;
    public static final DeferredHolder<ManasSkill, AvengerSkill> AVENGER = TroverhaulUniqueSkills.AVENGER;
    /**
     * TRANSMIT and FAMILY come from the extra skills register, and every other field above the
     * ultimate block comes from the unique one.
     */
    public static final DeferredHolder<ManasSkill, TransmitSkill> TRANSMIT = TroverhaulExtraSkills.TRANSMIT;
    public static final DeferredHolder<ManasSkill, FamilySkill> FAMILY = TroverhaulExtraSkills.FAMILY;
    public static final DeferredHolder<ManasSkill, SentientBeingSkill> SENTIENT_BEING = TroverhaulUniqueSkills.SENTIENT_BEING;
    public static final DeferredHolder<ManasSkill, TempterSkill> TEMPTER = TroverhaulUniqueSkills.TEMPTER;
    public static final DeferredHolder<ManasSkill, LooterSkill> LOOTER = TroverhaulUniqueSkills.LOOTER;
    public static final DeferredHolder<ManasSkill, AwakenerSkill> AWAKENER = TroverhaulUniqueSkills.AWAKENER;
    public static final DeferredHolder<ManasSkill, OvercomerSkill> OVERCOMER = TroverhaulUniqueSkills.OVERCOMER;
    public static final DeferredHolder<ManasSkill, SupporterSkill> SUPPORTER = TroverhaulUniqueSkills.SUPPORTER;
    public static final DeferredHolder<ManasSkill, GuideSkill> GUIDE = TroverhaulUniqueSkills.GUIDE;
    /**
     * Only IMITATOR is wrapped in an Optional and typed to the base ManasSkill, so callers must
     * handle the empty case before resolving it.
     */
    public static final Optional<DeferredHolder<ManasSkill, ManasSkill>> IMITATOR = TroverhaulUniqueSkills.IMITATOR;
    public static final DeferredHolder<ManasSkill, ResponderSkill> RESPONDER = TroverhaulUniqueSkills.RESPONDER;
    public static final DeferredHolder<ManasSkill, SpiralBodySkill> SPIRAL_BODY = TroverhaulUniqueSkills.SPIRAL_BODY;
    public static final DeferredHolder<ManasSkill, ParanoiaSkill> PARANOIA = TroverhaulUniqueSkills.PARANOIA;
    public static final DeferredHolder<ManasSkill, PortfolioSkill> PORTFOLIO = TroverhaulUniqueSkills.PORTFOLIO;
    public static final DeferredHolder<ManasSkill, MegalomaniaSkill> MEGALOMANIA = TroverhaulUniqueSkills.MEGALOMANIA;
    public static final DeferredHolder<ManasSkill, CarnationSkill> CARNATION = TroverhaulUniqueSkills.CARNATION;
    public static final DeferredHolder<ManasSkill, LeaderSkill> LEADER = TroverhaulUniqueSkills.LEADER;
    public static final DeferredHolder<ManasSkill, ScavengerSkill> SCAVENGER = TroverhaulUniqueSkills.SCAVENGER;
    public static final DeferredHolder<ManasSkill, PlannerSkill> PLANNER = TroverhaulUniqueSkills.PLANNER;
    public static final DeferredHolder<ManasSkill, ManufacturerSkill> MANUFACTURER = TroverhaulUniqueSkills.MANUFACTURER;
    /**
     * The fields from here to SUSANOO come from TroverhaulUltimateSkills.
     */
    public static final DeferredHolder<ManasSkill, AmaltheaSkill> AMALTHEA = TroverhaulUltimateSkills.AMALTHEA;
    public static final DeferredHolder<ManasSkill, RexSkill> REX = TroverhaulUltimateSkills.REX;
    public static final DeferredHolder<ManasSkill, MammonSkill> MAMMON = TroverhaulUltimateSkills.MAMMON;
    public static final DeferredHolder<ManasSkill, AsmodeusSkill> ASMODEUS = TroverhaulUltimateSkills.ASMODEUS;
    public static final DeferredHolder<ManasSkill, HasturSkill> HASTUR = TroverhaulUltimateSkills.HASTUR;
    public static final DeferredHolder<ManasSkill, TsukuyomiSkill> TSUKUYOMI = TroverhaulUltimateSkills.TSUKUYOMI;
    public static final DeferredHolder<ManasSkill, AmaterasuSkill> AMATERASU = TroverhaulUltimateSkills.AMATERASU;
    public static final DeferredHolder<ManasSkill, DeusExMachinaSkill> DEUS_EX_MACHINA = TroverhaulUltimateSkills.DEUS_EX_MACHINA;
    public static final DeferredHolder<ManasSkill, WorldMapSkill> WORLD_MAP = TroverhaulUltimateSkills.WORLD_MAP;
    public static final DeferredHolder<ManasSkill, SusanooSkill> SUSANOO = TroverhaulUltimateSkills.SUSANOO;

    private SkillRegistry() {
    }

    /**
     * Returns the wider ManasSkill type. Like any holder get, it fails if called before the
     * registry events have bound LOOTER.
     */
    public static ManasSkill getLooterSkill() {
        return LOOTER.get();
    }

    /**
     * Called from ModRegistry.register. Holy magic holders have no alias field here, so they are
     * reached only through TroverhaulHolyMagics.
     */
    public static void register(IEventBus eventBus) {
        Troverhaul.LOGGER.info("Registering skills");

        // Each category class attaches its own register to the same mod bus, and the call order is
        // the order the registers are added.
        TroverhaulExtraSkills.register(eventBus);
        TroverhaulUniqueSkills.register(eventBus);
        TroverhaulUltimateSkills.register(eventBus);
        TroverhaulHolyMagics.register(eventBus);

        registerSkillOverrides();
    }

    /**
     * Only writes the listed ids to the debug log and changes no registry state.
     */
    private static void registerSkillOverrides() {
        Troverhaul.LOGGER.debug("Skills registered for potential override: avenger, manipulator, sentient_being, tempter");
    }
}
