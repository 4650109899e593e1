// Stand-in for Tensura's effect storage: the field-backed IEffect attached to each entity.
package io.github.manasmods.tensura.storage.effect;

public class EffectStorage implements IEffect {
    private float severanceAmount;

    @Override
    public float getSeveranceAmount() {
        return severanceAmount;
    }

    @Override
    public void setSeveranceAmount(float amount) {
        this.severanceAmount = amount;
    }

    @Override
    public void markDirty() {
    }
}
