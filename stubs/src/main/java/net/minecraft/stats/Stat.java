// Stand-in for Minecraft's Stat: one statistic, a value (custom stat id, item, ...) of a stat type.
package net.minecraft.stats;

import java.util.Objects;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stat<?> other && other.type == type && Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(type), value);
    }

    @Override
    public String toString() {
        return type.getName() + ":" + value;
    }
}
