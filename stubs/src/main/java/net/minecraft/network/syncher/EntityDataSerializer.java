// Stand-in for Minecraft's EntityDataSerializer: how a synced value is copied (values here never leave the JVM as bytes).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy safe to hand to another side (immutable values are their own copy). */
    default T copy(T value) {
        return value;
    }

    static <T> EntityDataSerializer<T> immutable() {
        return new EntityDataSerializer<>() {
        };
    }
}
