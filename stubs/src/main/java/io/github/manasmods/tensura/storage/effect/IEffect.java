// Stand-in for Tensura's IEffect: an entity's effect-related host state (severance: healing withheld from lost max health).
package io.github.manasmods.tensura.storage.effect;

public interface IEffect {
    /** Max health currently severed from the entity. */
    float getSeveranceAmount();

    void setSeveranceAmount(float amount);

    /** Marks the storage changed, so the host sends it to clients. */
    void markDirty();
}
