// Stand-in for Minecraft's ParticleOptions: what a particle is drawn as (its type plus any settings).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
