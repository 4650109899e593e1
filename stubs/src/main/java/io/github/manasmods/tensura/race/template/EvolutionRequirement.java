// Stand-in for Tensura's EvolutionRequirement: a condition an entity must meet to evolve into a race.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public interface EvolutionRequirement {
    /** True when the entity meets this requirement. */
    boolean isMet(LivingEntity entity);

    /** Met once the entity's maximum EP reaches the given amount. */
    record EPRequirement(double ep) implements EvolutionRequirement {
        @Override
        public boolean isMet(LivingEntity entity) {
            return EnergyHelper.getBaseMaxEP(entity) >= this.ep;
        }
    }
}
