// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod-bus event where mods add their key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping mapping) {
        registered.add(mapping);
    }

    /** The mappings registered during this event, in order. */
    public List<KeyMapping> getRegistered() {
        return Collections.unmodifiableList(registered);
    }
}
