// Stand-in for Tensura's EvolutionRequirement: a condition an entity must meet to evolve into a race.
package io.github.manasmods.tensura.race.template;

public interface EvolutionRequirement {
    /** Met once the entity's maximum EP reaches the given amount. */
    record EPRequirement(double ep) implements EvolutionRequirement {
    }
}
