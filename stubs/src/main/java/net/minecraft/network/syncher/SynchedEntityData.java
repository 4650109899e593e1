// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SynchedEntityData {
    /** The last id handed out per class; a class's ids follow on from its nearest superclass that has some. */
    private static final Map<Class<?>, Integer> ID_POOL = new ConcurrentHashMap<>();

    private final Object owner;
    private final DataItem<?>[] items;

    private SynchedEntityData(Object owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            int parentLast = -1;
            for (Class<?> parent = clazz.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                if (ID_POOL.containsKey(parent)) {
                    parentLast = ID_POOL.get(parent);
                    break;
                }
            }
            id = parentLast + 1;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ID_POOL.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < this.items.length ? this.items[accessor.id()] : null;
        if (item == null || item.accessor.id() != accessor.id()) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + this.owner);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !java.util.Objects.equals(value, item.value)) {
            // Only stores the value here. Minecraft also marks the item dirty so it is sent, and
            // calls the owner's onSyncedDataUpdated.
            item.value = value;
        }
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    /** Collects every synced value's default before the entity's data is built. */
    public static class Builder {
        private final Object owner;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        /**
         * Accepts any serializer here, while Minecraft also rejects one that is not registered.
         */
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            for (DataItem<?> item : this.items) {
                if (item.accessor.id() == accessor.id()) {
                    throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
                }
            }
            this.items.add(new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Leaves a null slot for each id below the largest that was never defined. Minecraft's
         * build throws for such a gap instead.
         */
        public SynchedEntityData build() {
            int size = 0;
            for (DataItem<?> item : this.items) {
                size = Math.max(size, item.accessor.id() + 1);
            }
            DataItem<?>[] array = new DataItem<?>[size];
            for (DataItem<?> item : this.items) {
                array[item.accessor.id()] = item;
            }
            return new SynchedEntityData(this.owner, array);
        }
    }
}
