// Stand-in for Architectury's DeferredRegister: queues a mod's entries for a registry; they bind when that registry registers.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DeferredRegister<T> {
    private record Entry<T>(ResourceLocation id, Supplier<? extends T> supplier, RegistrySupplier<T> holder) { }

    private final String modId;
    private final ResourceKey<Registry<T>> key;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> key) {
        DeferredRegister<T> register = new DeferredRegister<>(modId, key);
        RegistrarManager.track(register);
        return register;
    }

    ResourceKey<Registry<T>> registryKey() {
        return this.key;
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends T> RegistrySupplier<E> register(String name, Supplier<? extends E> supplier) {
        RegistrySupplier<T> holder = new RegistrySupplier<>(ResourceLocation.fromNamespaceAndPath(this.modId, name));
        this.entries.add(new Entry<>(holder.getId(), supplier, holder));
        return (RegistrySupplier<E>) holder;
    }

    /** Marks the register live: its entries are registered when their registry is. */
    public synchronized void register() {
        // A second call is allowed here; Architectury's DeferredRegister throws
        // IllegalStateException when registered twice.
        this.registered = true;
    }

    /** Registers the queued entries of a live register into the registry and binds their holders. */
    synchronized void moveToRegistrar() {
        if (!this.registered) {
            return;
        }
        Registrar<T> registrar = RegistrarManager.get(this.key);
        for (Entry<T> entry : this.entries) {
            if (!entry.holder().isBound()) {
                T value = entry.supplier().get();
                registrar.registerValue(entry.id(), value);
                entry.holder().bind(value);
            }
        }
    }
}
