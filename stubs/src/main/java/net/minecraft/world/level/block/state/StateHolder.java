// Stand-in for Minecraft's StateHolder: one combination of property values of an owner; setValue finds its sibling.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> siblings;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    /** Links every state of one definition, so setValue can hand out the matching one. */
    void linkSiblings(Map<Map<Property<?>, Comparable<?>>, S> siblings) {
        this.siblings = siblings;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> wanted = new java.util.LinkedHashMap<>(this.values);
        wanted.put(property, value);
        return this.siblings.get(wanted);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(this.owner));
        if (!this.values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : this.values.entrySet()) {
                out.append(first ? "" : ",").append(entry.getKey().getName()).append('=').append(entry.getValue());
                first = false;
            }
            out.append(']');
        }
        return out.toString();
    }
}
