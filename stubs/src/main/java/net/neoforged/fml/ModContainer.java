// Stand-in for FML's ModContainer: one loaded mod, its id and its mod event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

import org.jetbrains.annotations.Nullable;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, @Nullable IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return this.modId;
    }

    /** The mod's own event bus, or null for a mod without one (a library the host provides). */
    @Nullable
    public IEventBus getEventBus() {
        return this.eventBus;
    }
}
