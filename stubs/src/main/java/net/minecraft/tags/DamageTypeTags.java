// Stand-in for Minecraft's DamageTypeTags: the damage type tags this mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    TagKey<DamageType> IS_FIRE = create("is_fire");
    TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");

    private static TagKey<DamageType> create(String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }
}
