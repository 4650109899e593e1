// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod-bus event where mods add their key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Adds the mapping to the options' key mappings, where the game finds it by name. */
    public void register(KeyMapping mapping) {
        registered.add(mapping);
        KeyMapping[] mappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        mappings[mappings.length - 1] = mapping;
        options.keyMappings = mappings;
    }

    /** The mappings registered during this event, in order. */
    public List<KeyMapping> getRegistered() {
        return Collections.unmodifiableList(registered);
    }
}
