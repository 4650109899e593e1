// Stand-in for Architectury's Registrar: a view of one registry by id; queued entries bind when the registry is registered.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registrar<T> implements Iterable<T> {
    private record Pending<T>(ResourceLocation id, Supplier<? extends T> supplier, RegistrySupplier<T> holder) { }

    private final Registry<T> registry;
    private final List<Pending<T>> pending = new ArrayList<>();
    /** Set once the registry's RegisterEvent has run; later entries register at once. */
    private boolean eventDone;

    Registrar(Registry<T> registry) {
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<T>> key() {
        return (ResourceKey<Registry<T>>) this.registry.key();
    }

    /** The registry this registrar reads and writes. */
    public Registry<T> registry() {
        return this.registry;
    }

    /**
     * Queues the entry; its supplier runs and the returned holder binds when the registry registers
     * (at once, for an entry of a class first loaded after that).
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
        RegistrySupplier<T> holder = new RegistrySupplier<>(id);
        this.pending.add(new Pending<>(id, supplier, holder));
        if (this.eventDone) {
            bindPending();
        }
        return (RegistrySupplier<E>) holder;
    }

    /** Runs every queued supplier in order and binds its holder (the registry event's part). */
    public synchronized void bindPending() {
        this.eventDone = true;
        List<Pending<T>> queued = new ArrayList<>(this.pending);
        this.pending.clear();
        for (Pending<T> entry : queued) {
            T value = entry.supplier().get();
            registerValue(entry.id(), value);
            entry.holder().bind(value);
        }
    }

    /** Adds an already built value under the id; an id is registered once. */
    public void registerValue(ResourceLocation id, T value) {
        this.registry.register(ResourceKey.create(key(), id), value);
    }

    public T get(ResourceLocation id) {
        return this.registry.get(id);
    }

    public ResourceLocation getId(T value) {
        return this.registry.getKey(value);
    }

    public Optional<ResourceKey<T>> getKey(T value) {
        return this.registry.getResourceKey(value);
    }

    public Set<ResourceLocation> getIds() {
        return this.registry.keySet();
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return this.registry.entrySet();
    }

    /** The registered values, in registration order (a snapshot). */
    @Override
    public Iterator<T> iterator() {
        return this.registry.iterator();
    }
}
