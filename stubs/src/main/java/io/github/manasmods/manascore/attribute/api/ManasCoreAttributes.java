// Stand-in for ManasCore's ManasCoreAttributes: the library's combat attributes, registered in the attribute registry.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class ManasCoreAttributes {
    public static final Holder<Attribute> CRITICAL_ATTACK_CHANCE = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("manascore", "critical_attack_chance"),
            new RangedAttribute("manascore.attribute.critical_attack_chance", 0.0D, 0.0D, 100.0D));

    private ManasCoreAttributes() {
    }
}
