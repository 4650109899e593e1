// Stand-in for the host's TensuraParticleUtils: builds the host's coloured aura and wave particle options.
package io.github.manasmods.tensura.particle;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;

public final class TensuraParticleUtils {
    private TensuraParticleUtils() {
    }

    public static ParticleOptions getBlackAura(float alpha, float size, float ySpeed) {
        return new AuraOptions(TensuraParticleTypes.BLACK_AURA.get(), alpha, size, ySpeed);
    }

    public static ParticleOptions getBlackWave(float alpha, float size, float ySpeed, boolean flat) {
        return new WaveOptions(TensuraParticleTypes.BLACK_WAVE.get(), alpha, size, ySpeed, flat);
    }

    public static ParticleOptions getPurpleWave(float alpha, float size, float ySpeed, boolean flat) {
        return new WaveOptions(TensuraParticleTypes.PURPLE_WAVE.get(), alpha, size, ySpeed, flat);
    }

    /** An aura particle of a host type: its alpha, size and vertical speed. */
    public record AuraOptions(SimpleParticleType type, float alpha, float size, float ySpeed) implements ParticleOptions {
    }

    /** A wave particle of a host type: its alpha, size, vertical speed and whether it lies flat. */
    public record WaveOptions(SimpleParticleType type, float alpha, float size, float ySpeed, boolean flat) implements ParticleOptions {
    }
}
