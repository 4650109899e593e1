// Stand-in for Tensura's Element: the magic elements, each with its name and default elemental damage type.
package io.github.manasmods.tensura.ability.magic;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public enum Element {
    UNIDENTIFIED("unidentified", null),
    EARTH("earth", "earth_elemental"),
    FLAME("flame", "fire_elemental"),
    SPACE("space", "space_elemental"),
    WATER("water", "water_elemental"),
    WIND("wind", "wind_elemental"),
    DARKNESS("darkness", "darkness_elemental"),
    LIGHT("light", "light_elemental");

    private final String namespace;
    private final ResourceKey<DamageType> defaultDamage;

    Element(String namespace, String damagePath) {
        this.namespace = namespace;
        this.defaultDamage = damagePath == null ? null
                : ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", damagePath));
    }

    public String getNamespace() {
        return this.namespace;
    }

    /** The element's damage type, or null for an unidentified element. */
    public ResourceKey<DamageType> getDefaultDamage() {
        return this.defaultDamage;
    }

    /** The five common elements that have elemental spirits. */
    public static List<Element> getCommonElemental() {
        return List.of(EARTH, FLAME, SPACE, WATER, WIND);
    }
}
