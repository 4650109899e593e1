// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        for (Map.Entry<Holder<Attribute>, Double> entry : supplier.getBaseValues().entrySet()) {
            AttributeInstance instance = new AttributeInstance(entry.getKey());
            instance.setBaseValue(entry.getValue());
            instances.put(entry.getKey(), instance);
        }
    }

    /** The entity's instance of the attribute, or null when it does not have that attribute. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance direct = instances.get(attribute);
        if (direct != null) {
            return direct;
        }
        for (Map.Entry<Holder<Attribute>, AttributeInstance> entry : instances.entrySet()) {
            if (entry.getKey().is(attribute)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Takes over the other map's base values, for the attributes both have. */
    public void assignBaseValues(AttributeMap other) {
        other.instances.forEach((attribute, instance) -> {
            AttributeInstance own = getInstance(attribute);
            if (own != null) {
                own.setBaseValue(instance.getBaseValue());
            }
        });
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        }
        return instance.getValue();
    }
}
