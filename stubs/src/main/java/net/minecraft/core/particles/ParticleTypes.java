// Stand-in for Minecraft's ParticleTypes: the vanilla particle types this mod sends.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType COMPOSTER = register("composter");
    public static final SimpleParticleType DRAGON_BREATH = register("dragon_breath");
    public static final SimpleParticleType ENCHANT = register("enchant");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
    public static final SimpleParticleType FIREWORK = register("firework");
    public static final SimpleParticleType GUST = register("gust");
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType RAID_OMEN = register("raid_omen");
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal");
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType SOUL = register("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType SQUID_INK = register("squid_ink");
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack");
    public static final SimpleParticleType WAX_OFF = register("wax_off");
    public static final SimpleParticleType WAX_ON = register("wax_on");
    public static final SimpleParticleType WHITE_ASH = register("white_ash");
    public static final SimpleParticleType WITCH = register("witch");

    /**
     * This stub builds an unregistered type known only by its id, unlike Minecraft, which
     * registers each vanilla particle type in its built-in particle type registry.
     */
    private static SimpleParticleType register(String name) {
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(name));
    }
}
