package com.github.syrabex.troverhaul.registry.skill;

import com.github.syrabex.troverhaul.Troverhaul;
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

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TroverhaulUniqueSkills {
    /**
     * Mod id checked through ModList; Imitator is only registered when this mod is present.
     */
    private static final String IMITATION_CORE_API_MOD_ID = "imitationcoreapi";
    /**
     * Looked up by name so this class never links ImitatorSkill directly; a build without that
     * class still loads.
     */
    private static final String IMITATOR_SKILL_CLASS = "com.github.syrabex.troverhaul.abilities.skills.unique.ImitatorSkill";

    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "troverhaul");

    public static final DeferredHolder<ManasSkill, ManipulatorSkill> MANIPULATOR        = SKILLS.register("manipulator", ManipulatorSkill::new);
    public static final DeferredHolder<ManasSkill, AvengerSkill> AVENGER                = SKILLS.register("avenger", AvengerSkill::new);
    public static final DeferredHolder<ManasSkill, SentientBeingSkill> SENTIENT_BEING   = SKILLS.register("sentient_being", SentientBeingSkill::new);
    public static final DeferredHolder<ManasSkill, TempterSkill> TEMPTER                = SKILLS.register("tempter", TempterSkill::new);
    public static final DeferredHolder<ManasSkill, LooterSkill> LOOTER                  = SKILLS.register("looter", LooterSkill::new);
    public static final DeferredHolder<ManasSkill, AwakenerSkill> AWAKENER              = SKILLS.register("awakener", AwakenerSkill::new);
    public static final DeferredHolder<ManasSkill, OvercomerSkill> OVERCOMER            = SKILLS.register("overcomer", OvercomerSkill::new);
    public static final DeferredHolder<ManasSkill, SupporterSkill> SUPPORTER            = SKILLS.register("supporter", SupporterSkill::new);
    public static final DeferredHolder<ManasSkill, GuideSkill> GUIDE                    = SKILLS.register("guide", GuideSkill::new);
    /**
     * Field order matters: this initializer runs during static init, so ModList must already be
     * populated when this class is first touched. Empty means the skill was not registered;
     * callers must check before use.
     */
    public static final Optional<DeferredHolder<ManasSkill, ManasSkill>> IMITATOR       = registerImitator();
    public static final DeferredHolder<ManasSkill, ResponderSkill> RESPONDER            = SKILLS.register("responder", ResponderSkill::new);
    public static final DeferredHolder<ManasSkill, SpiralBodySkill> SPIRAL_BODY         = SKILLS.register("spiral_body", SpiralBodySkill::new);
    public static final DeferredHolder<ManasSkill, ParanoiaSkill> PARANOIA              = SKILLS.register("paranoia", ParanoiaSkill::new);
    public static final DeferredHolder<ManasSkill, PortfolioSkill> PORTFOLIO            = SKILLS.register("portfolio", PortfolioSkill::new);
    public static final DeferredHolder<ManasSkill, MegalomaniaSkill> MEGALOMANIA        = SKILLS.register("megalomania", MegalomaniaSkill::new);
    public static final DeferredHolder<ManasSkill, CarnationSkill> CARNATION            = SKILLS.register("carnation", CarnationSkill::new);
    public static final DeferredHolder<ManasSkill, LeaderSkill> LEADER                  = SKILLS.register("leader", LeaderSkill::new);
    public static final DeferredHolder<ManasSkill, ScavengerSkill> SCAVENGER            = SKILLS.register("scavenger", ScavengerSkill::new);
    public static final DeferredHolder<ManasSkill, PlannerSkill> PLANNER                = SKILLS.register("planner", PlannerSkill::new);
    public static final DeferredHolder<ManasSkill, ManufacturerSkill> MANUFACTURER      = SKILLS.register("manufacturer", ManufacturerSkill::new);

    private TroverhaulUniqueSkills() { }

    /**
     * Two gates, both needed: the dependency mod must be loaded, and the class must be present and
     * linkable. Either failing logs and skips instead of crashing.
     */
    private static Optional<DeferredHolder<ManasSkill, ManasSkill>> registerImitator() {
        if (!ModList.get().isLoaded(IMITATION_CORE_API_MOD_ID)) {
            Troverhaul.LOGGER.info("Imitation Core API is not loaded; skipping Imitator skill registration");
            return Optional.empty();
        }

        if (!imitatorClassAvailable()) {
            Troverhaul.LOGGER.info("Imitator skill class is not present in this build; skipping Imitator skill registration");
            return Optional.empty();
        }

        // The supplier defers construction to the registry event, so ImitatorSkill is only
        // instantiated once both checks have passed.
        return Optional.of(SKILLS.register("imitator", TroverhaulUniqueSkills::newImitatorSkill));
    }

    private static boolean imitatorClassAvailable() {
        try {
            // initialize=false only checks that the class can be found and linked without running
            // its static initializer, which could touch the optional mod's classes.
            Class.forName(IMITATOR_SKILL_CLASS, false, TroverhaulUniqueSkills.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Uses the one-argument Class.forName, which does initialize the class; this only runs after
     * registerImitator has confirmed the dependency.
     */
    private static ManasSkill newImitatorSkill() {
        try {
            // Requires a public or accessible no-argument constructor; any constructor exception
            // is wrapped as a ReflectiveOperationException.
            return (ManasSkill) Class.forName(IMITATOR_SKILL_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Fails loudly rather than return null, since at this point the mod is loaded and a
            // missing skill would be a broken setup.
            throw new IllegalStateException("Failed to create Imitator skill while Imitation Core API is loaded", e);
        }
    }

    /**
     * Call once during mod construction, after this class's static fields, including the Imitator
     * check, have run.
     */
    public static void register(IEventBus eventBus) {
        SKILLS.register(eventBus);
    }
}
