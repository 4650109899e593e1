// Stand-in for Tensura's TensuraMobEffects: the host's status effects, registered in the mob-effect registry.
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create("tensura", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> ALLY_BOOST = register("ally_boost", MobEffectCategory.BENEFICIAL, 0xF2C94C);
    public static final RegistrySupplier<MobEffect> BURDEN = register("burden", MobEffectCategory.HARMFUL, 0x5B4636);
    public static final RegistrySupplier<MobEffect> FEAR = register("fear", MobEffectCategory.HARMFUL, 0x3B2A4A);
    public static final RegistrySupplier<MobEffect> FRAGILITY = register("fragility", MobEffectCategory.HARMFUL, 0xB0B0B0);
    public static final RegistrySupplier<MobEffect> HAKI_COAT = register("haki_coat", MobEffectCategory.BENEFICIAL, 0x2E2E2E);
    public static final RegistrySupplier<MobEffect> INSTANT_REGENERATION = register("instant_regeneration", MobEffectCategory.BENEFICIAL, 0xE84A5F);
    public static final RegistrySupplier<MobEffect> MAGICULE_REGENERATION = register("magicule_regeneration", MobEffectCategory.BENEFICIAL, 0x4A90E2);
    public static final RegistrySupplier<MobEffect> MIND_CONTROL = register("mind_control", MobEffectCategory.HARMFUL, 0xC94CF2);
    public static final RegistrySupplier<MobEffect> RAMPAGE = register("rampage", MobEffectCategory.HARMFUL, 0x8B0000);
    public static final RegistrySupplier<MobEffect> SELF_REGENERATION = register("self_regeneration", MobEffectCategory.BENEFICIAL, 0xF25C7A);
    public static final RegistrySupplier<MobEffect> SEVERANCE_BLADE = register("severance_blade", MobEffectCategory.BENEFICIAL, 0x8AA1B1);
    public static final RegistrySupplier<MobEffect> SPEARHEAD = register("spearhead", MobEffectCategory.BENEFICIAL, 0xD98C3A);
    public static final RegistrySupplier<MobEffect> STRENGTHEN = register("strengthen", MobEffectCategory.BENEFICIAL, 0xC0392B);

    public static final RegistrySupplier<MobEffect> ANTI_MAGIC = register("anti_magic", MobEffectCategory.HARMFUL, 0x6A5ACD);
    public static final RegistrySupplier<MobEffect> ENERGY_BLOCKADE = register("energy_blockade", MobEffectCategory.HARMFUL, 0x3D5A80);
    public static final RegistrySupplier<MobEffect> MAGIC_INTERFERENCE = register("magic_interference", MobEffectCategory.HARMFUL, 0x7D3C98);
    public static final RegistrySupplier<MobEffect> MOVEMENT_INTERFERENCE = register("movement_interference", MobEffectCategory.HARMFUL, 0x566573);
    public static final RegistrySupplier<MobEffect> PRESENCE_CONCEALMENT = register("presence_concealment", MobEffectCategory.BENEFICIAL, 0x1C1C1C);
    public static final RegistrySupplier<MobEffect> SPATIAL_BLOCKADE = register("spatial_blockade", MobEffectCategory.HARMFUL, 0x2874A6);
    public static final RegistrySupplier<MobEffect> BLACK_BURN = register("black_burn", MobEffectCategory.HARMFUL, 0x1A0F0F);
    public static final RegistrySupplier<MobEffect> CORROSION = register("corrosion", MobEffectCategory.HARMFUL, 0x6B8E23);
    public static final RegistrySupplier<MobEffect> FATAL_POISON = register("fatal_poison", MobEffectCategory.HARMFUL, 0x4B0082);
    public static final RegistrySupplier<MobEffect> HYPNOSIS = register("hypnosis", MobEffectCategory.HARMFUL, 0xD8BFD8);
    public static final RegistrySupplier<MobEffect> ILLUSION_BOOST = register("illusion_boost", MobEffectCategory.BENEFICIAL, 0x9370DB);
    public static final RegistrySupplier<MobEffect> INFINITE_IMPRISONMENT = register("infinite_imprisonment", MobEffectCategory.HARMFUL, 0x708090);
    public static final RegistrySupplier<MobEffect> INSPIRATION = register("inspiration", MobEffectCategory.BENEFICIAL, 0xFFD700);
    public static final RegistrySupplier<MobEffect> LUST_DRAIN = register("lust_drain", MobEffectCategory.HARMFUL, 0xC71585);
    public static final RegistrySupplier<MobEffect> LUST_EMBRACEMENT = register("lust_embracement", MobEffectCategory.HARMFUL, 0xFF69B4);
    public static final RegistrySupplier<MobEffect> PARALYSIS = register("paralysis", MobEffectCategory.HARMFUL, 0xF4D03F);

    private TensuraMobEffects() {
    }

    /** Makes the host's effect register live, so its entries register with the mob-effect registry. */
    public static void init() {
        EFFECTS.register();
    }

    /** The registry holder of a registered host effect. */
    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.get());
    }

    private static RegistrySupplier<MobEffect> register(String name, MobEffectCategory category, int color) {
        return EFFECTS.register(name, () -> new TensuraMobEffect(category, color));
    }
}
