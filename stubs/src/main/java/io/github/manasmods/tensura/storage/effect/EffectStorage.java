// Stand-in for Tensura's effect storage: the field-backed IEffect attached to each entity.
package io.github.manasmods.tensura.storage.effect;

public class EffectStorage implements IEffect {
    private float severanceAmount;
    private boolean dirty;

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
        this.dirty = true;
    }

    /** Whether a change waits to be sent to clients; reading it clears the mark. */
    public boolean consumeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }
}
