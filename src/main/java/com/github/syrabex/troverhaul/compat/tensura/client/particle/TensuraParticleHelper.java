package com.github.syrabex.troverhaul.compat.tensura.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side particle calls, handed on to Tensura's particle helper.
 */
public final class TensuraParticleHelper {

    /**
     * Static calls only; never instantiated.
     */
    private TensuraParticleHelper() {
    }

    /** Sends a puff of the particle around the entity's body to nearby players. */
    public static void addServerParticlesAroundSelf(LivingEntity entity, ParticleOptions particle) {
        // Fully qualified because the host class has the same simple name as this one.
        io.github.manasmods.tensura.particle.TensuraParticleHelper.addServerParticlesAroundSelf(entity, particle);
    }
}
