// Stand-in for Minecraft's DataComponentType: the typed key of one item stack component, named by its id.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String id;

    DataComponentType(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /** A component type of another library, named by its full id. */
    public static <T> DataComponentType<T> of(String id) {
        return new DataComponentType<>(id);
    }

    @Override
    public String toString() {
        return this.id;
    }
}
