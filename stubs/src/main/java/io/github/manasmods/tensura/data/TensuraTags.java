// Stand-in for Tensura's TensuraTags: the host's damage type and mob effect tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final TagKey<DamageType> IS_SPIRITUAL = TagKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", "is_spiritual"));

        private DamageTypes() {
        }
    }

    public static final class MobEffects {
        public static final TagKey<MobEffect> SKILL_EFFECT = TagKey.create(Registries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("tensura", "skill_effect"));
        public static final TagKey<MobEffect> SKILL_DEBUFF = TagKey.create(Registries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("tensura", "skill_debuff"));

        private MobEffects() {
        }
    }
}
