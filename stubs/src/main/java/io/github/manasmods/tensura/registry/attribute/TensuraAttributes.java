// Stand-in for Tensura's TensuraAttributes: the host's attributes, registered in the attribute registry.
package io.github.manasmods.tensura.registry.attribute;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    /** Every host attribute, in registration order; the host gives them all to every living entity. */
    private static final List<Holder<Attribute>> ALL = new ArrayList<>();

    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> DARKNESS_RESIST_DEGRADATION = register("darkness_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> DODGE_INVULNERABILITY = register("dodge_invulnerability", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> DODGE_NEGATE_CHANCE = register("dodge_negate_chance", 0.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> EARTH_RESIST_DEGRADATION = register("earth_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> FLAME_RESIST_DEGRADATION = register("flame_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> GRAVITY_RESIST_DEGRADATION = register("gravity_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> HEAT_SENSE_RADIUS = register("heat_sense_radius", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> LAW_DEGRADATION = register("law_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> LIGHTNING_RESIST_DEGRADATION = register("lightning_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> LIGHT_RESIST_DEGRADATION = register("light_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> PHYSICAL_RESIST_DEGRADATION = register("physical_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> PRESENCE_SENSE = register("presence_sense", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> PRESENCE_SENSE_RADIUS = register("presence_sense_radius", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> RESISTANCE_DEGRADATION = register("resistance_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> SPACE_BOOST = register("space_boost", 1.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> SPACE_RESIST_DEGRADATION = register("space_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> WARP_SHOT = register("warp_shot", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> WATER_RESIST_DEGRADATION = register("water_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> WIND_BOOST = register("wind_boost", 1.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> WIND_RESIST_DEGRADATION = register("wind_resist_degradation", 0.0D, 0.0D, Double.MAX_VALUE);

    private TensuraAttributes() {
    }

    /** Adds every host attribute, at its default value, to a living entity's attribute set. */
    public static AttributeSupplier.Builder addTo(AttributeSupplier.Builder builder) {
        for (Holder<Attribute> attribute : ALL) {
            builder.add(attribute);
        }
        return builder;
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Holder<Attribute> holder = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("tensura.attribute." + name, defaultValue, min, max));
        ALL.add(holder);
        return holder;
    }
}
