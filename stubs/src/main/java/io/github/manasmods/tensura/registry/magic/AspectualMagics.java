// Stand-in for Tensura's AspectualMagics: five of the host's aspectual magics, queued in the skill registry.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.resources.ResourceLocation;

public final class AspectualMagics {
    public static final RegistrySupplier<AspectualMagic> FIRE_BOLT = register("fire_bolt", AspectualMagic.AspectualType.FLAME);
    public static final RegistrySupplier<AspectualMagic> WATER_BLADE = register("water_blade", AspectualMagic.AspectualType.WATER);
    public static final RegistrySupplier<AspectualMagic> WIND_BLADE = register("wind_blade", AspectualMagic.AspectualType.WIND);
    public static final RegistrySupplier<AspectualMagic> EARTH_SPIKES = register("earth_spikes", AspectualMagic.AspectualType.EARTH);
    public static final RegistrySupplier<AspectualMagic> FLARE_CIRCLE = register("flare_circle", AspectualMagic.AspectualType.FLAME);

    private AspectualMagics() {
    }

    private static RegistrySupplier<AspectualMagic> register(String name, AspectualMagic.AspectualType type) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), () -> new AspectualMagic(type));
    }
}
