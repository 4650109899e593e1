// Stand-in for Minecraft's Property: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/**
 * Properties here compare by identity; Minecraft's Property is equal by name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return this.name;
    }

    public Class<T> getValueClass() {
        return this.valueClass;
    }

    public abstract Collection<T> getPossibleValues();

    @Override
    public String toString() {
        return "Property{name=" + this.name + ", clazz=" + this.valueClass + ", values=" + getPossibleValues() + "}";
    }
}
