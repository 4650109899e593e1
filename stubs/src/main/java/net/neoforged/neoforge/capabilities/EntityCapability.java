// Stand-in for NeoForge's EntityCapability: a named capability that entities expose through providers registered per entity type.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new ConcurrentHashMap<>();

    private EntityCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // Each call makes a new capability, while NeoForge returns the same one for the same name.
        return new EntityCapability<>(name);
    }

    /** A capability asked for without a context. */
    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() {
        return name;
    }

    /** The first non-null answer of the providers registered for the entity's type, or null. */
    public T getCapability(Entity entity, C context) {
        List<ICapabilityProvider<Entity, C, T>> forType = providers.get(entity.getType());
        if (forType == null) {
            return null;
        }
        for (ICapabilityProvider<Entity, C, T> provider : forType) {
            T result = provider.getCapability(entity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** Called by RegisterCapabilitiesEvent. */
    @SuppressWarnings("unchecked")
    <E extends Entity> void addProvider(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>())
                .add((entity, context) -> ((ICapabilityProvider<E, C, T>) provider).getCapability((E) entity, context));
    }
}
