// Stand-in for Architectury's RegistrarManager: one registrar per registry key; binds queued entries on each mod bus's RegisterEvent.
package dev.architectury.registry.registries;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class RegistrarManager {
    private static final Map<ResourceKey<?>, Registrar<?>> REGISTRARS = new ConcurrentHashMap<>();
    private static final List<DeferredRegister<?>> DEFERRED = new CopyOnWriteArrayList<>();

    static {
        // As Architectury does on NeoForge: listen on each loaded mod's bus, so queued entries bind
        // when the loader posts the RegisterEvent of their registry.
        ModList.get().forEachAndLater(container -> {
            IEventBus bus = container.getEventBus();
            if (bus != null) {
                bus.addListener(RegisterEvent.class, event -> bindAll(event.getRegistryKey()));
            }
        });
    }

    private RegistrarManager() {
    }

    static void track(DeferredRegister<?> register) {
        DEFERRED.add(register);
    }

    /**
     * The registrar of the key, made on first use over the game's registry of that key (created and
     * listed among the game's registries when there is none yet).
     */
    @SuppressWarnings("unchecked")
    public static <T> Registrar<T> get(ResourceKey<Registry<T>> key) {
        // Unlike Architectury, whose RegistrarManager is first got for a mod id, this stub takes
        // the key directly and creates a registry the game lacks.
        return (Registrar<T>) REGISTRARS.computeIfAbsent(key, k -> {
            Registry<T> existing = (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
            return new Registrar<>(existing != null ? existing : BuiltInRegistries.create(key));
        });
    }

    /** The registrar over an existing registry (one registry, one registrar). */
    @SuppressWarnings("unchecked")
    public static <T> Registrar<T> get(Registry<T> registry) {
        return (Registrar<T>) REGISTRARS.computeIfAbsent(registry.key(), k -> new Registrar<>(registry));
    }

    /**
     * The registry's part of a RegisterEvent: binds what was queued for the key through Architectury
     * (a registrar's entries and every deferred register of that registry).
     */
    public static void bindAll(ResourceKey<?> key) {
        for (DeferredRegister<?> register : DEFERRED) {
            if (register.registryKey().equals(key)) {
                register.moveToRegistrar();
            }
        }
        Registrar<?> registrar = REGISTRARS.get(key);
        if (registrar != null) {
            registrar.bindPending();
        }
    }
}
