/*
 * Registers fourteen holy magic entries in the ManasCore skill registry, all backed by the one
 * HolySpellMagic class and told apart only by the Kind passed to its constructor. Static
 * initialisation queues each entry through the private helper into one deferred register. The
 * public register must then attach that register to the mod event bus before registration runs.
 */
package com.github.syrabex.troverhaul.registry.skill;

import com.github.syrabex.troverhaul.abilities.magic.holy.HolySpellMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TroverhaulHolyMagics {

    /**
     * Declared above the holders because static fields initialise top to bottom; placed after
     * them, the helper would see null here and class loading would fail.
     */
    private static final DeferredRegister<ManasSkill> MAGICS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "troverhaul");

    public static final DeferredHolder<ManasSkill, HolySpellMagic> HEALING = register("healing", HolySpellMagic.Kind.HEALING);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> RECOVERY = register("recovery", HolySpellMagic.Kind.RECOVERY);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> TURN_UNDEAD = register("turn_undead", HolySpellMagic.Kind.TURN_UNDEAD);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> PURIFICATION = register("purification", HolySpellMagic.Kind.PURIFICATION);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_WARD = register("holy_ward", HolySpellMagic.Kind.HOLY_WARD);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_BELL = register("holy_bell", HolySpellMagic.Kind.HOLY_BELL);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_CANNON = register("holy_cannon", HolySpellMagic.Kind.HOLY_CANNON);

    public static final DeferredHolder<ManasSkill, HolySpellMagic> HIGH_HEAL = register("high_heal", HolySpellMagic.Kind.HIGH_HEAL);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> REGENERATION = register("regeneration", HolySpellMagic.Kind.REGENERATION);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_FIELD = register("holy_field", HolySpellMagic.Kind.HOLY_FIELD);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_RAYS = register("holy_rays", HolySpellMagic.Kind.HOLY_RAYS);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> GREAT_HIGH_HEAL = register("great_high_heal", HolySpellMagic.Kind.GREAT_HIGH_HEAL);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> DISINTEGRATION = register("disintegration", HolySpellMagic.Kind.DISINTEGRATION);
    public static final DeferredHolder<ManasSkill, HolySpellMagic> HOLY_ARK = register("holy_ark", HolySpellMagic.Kind.HOLY_ARK);

    private TroverhaulHolyMagics() {}

    /**
     * Wraps construction in a lambda so each id gets its own HolySpellMagic instance, built only
     * when the registry fires; nothing ties the id string to the Kind, so each pair must be kept
     * matched by hand.
     */
    private static DeferredHolder<ManasSkill, HolySpellMagic> register(String id, HolySpellMagic.Kind kind) {
        return MAGICS.register(id, () -> new HolySpellMagic(kind));
    }

    /**
     * Shares its name with the helper but takes the event bus; this public overload is the one
     * callers use.
     */
    public static void register(IEventBus bus) {
        MAGICS.register(bus);
    }
}
