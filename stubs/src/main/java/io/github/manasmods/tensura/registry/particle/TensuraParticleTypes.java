// Stand-in for the host's TensuraParticleTypes: the host's particle types, each handed out by a supplier.
package io.github.manasmods.tensura.registry.particle;

import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;

public final class TensuraParticleTypes {
    public static final Supplier<SimpleParticleType> BLACK_AURA = register("black_aura");
    public static final Supplier<SimpleParticleType> BLACK_FIRE = register("black_fire");
    public static final Supplier<SimpleParticleType> BLACK_WAVE = register("black_wave");
    public static final Supplier<SimpleParticleType> PURPLE_WAVE = register("purple_wave");
    public static final Supplier<SimpleParticleType> WEATHER_MANIPULATION = register("weather_manipulation");
    public static final Supplier<SimpleParticleType> YELLOW_LIGHTNING_SPARK = register("yellow_lightning_spark");

    private TensuraParticleTypes() {
    }

    private static Supplier<SimpleParticleType> register(String name) {
        // Unlike the host, whose particle types are registered so clients can show them, this stub
        // never adds the type to a registry.
        SimpleParticleType type = new SimpleParticleType(ResourceLocation.fromNamespaceAndPath("tensura", name));
        return () -> type;
    }
}
