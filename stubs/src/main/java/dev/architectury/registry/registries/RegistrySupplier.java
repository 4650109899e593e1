// Stand-in for Architectury's RegistrySupplier: a registry entry that is bound once its registrar registers it.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistrySupplier<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistrySupplier(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public boolean isBound() {
        return this.value != null;
    }

    /** The registered value; throws while the entry is not registered yet. */
    @Override
    public T get() {
        if (this.value == null) {
            throw new IllegalStateException("Registry entry not present: " + this.id);
        }
        return this.value;
    }
}
