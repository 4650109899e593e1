// Stand-in for the host's TensuraParticleHelper: sends particles around an entity or at a point from the server.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraParticleHelper {
    private TensuraParticleHelper() {
    }

    /** A puff of particles over the entity's body, spread by one block. */
    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle) {
        addServerParticlesAroundSelf(entity, particle, 1.0D);
    }

    /** A puff of particles over the entity's body, spread by the given distance. */
    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double spread) {
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(particle, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    20, spread, spread, spread, 0.1D);
        }
    }

    /** An aura of count particles around the entity's body, moving at the given speed. */
    public static void addServerAuraParticles(Entity entity, ParticleOptions particle, int count, double speed) {
        if (entity.level() instanceof ServerLevel level) {
            double width = entity.getBbWidth() * 0.5D;
            double height = entity.getBbHeight() * 0.5D;
            level.sendParticles(particle, entity.getX(), entity.getY() + height, entity.getZ(), count, width, height, width, speed);
        }
    }

    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z) {
        spawnServerParticles(level, particle, x, y, z, false);
    }

    /** One particle at the point; force asks it to be shown from far away as well. */
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z, boolean force) {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(particle, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
