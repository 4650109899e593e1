// Stand-in for Tensura's SpiritualMagics: the host's spiritual magics this mod names, queued in the skill registry.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

import net.minecraft.resources.ResourceLocation;

public final class SpiritualMagics {
    public static final RegistrySupplier<SpiritualMagic> DARKNESS =
            register("darkness", Element.DARKNESS, SpiritualMagic.SpiritLevel.LESSER);
    public static final RegistrySupplier<SpiritualMagic> DARKNESS_CANNON =
            register("darkness_cannon", Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM);

    private SpiritualMagics() {
    }

    private static RegistrySupplier<SpiritualMagic> register(String name, Element element, SpiritualMagic.SpiritLevel level) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name),
                () -> new SpiritualMagic(element, level));
    }
}
