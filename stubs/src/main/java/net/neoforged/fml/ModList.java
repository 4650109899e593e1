// Stand-in for FML's ModList: the mods the loader has loaded, by id.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<Consumer<ModContainer>> addListeners = new ArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** The loader's part: records a loaded mod (before its constructor runs). */
    public void add(ModContainer container) {
        List<Consumer<ModContainer>> listeners;
        synchronized (this) {
            this.mods.put(container.getModId(), container);
            listeners = new ArrayList<>(this.addListeners);
        }
        listeners.forEach(listener -> listener.accept(container));
    }

    /** Runs the action for every loaded mod, now and for each mod added later. */
    public void forEachAndLater(Consumer<ModContainer> action) {
        List<ModContainer> current;
        synchronized (this) {
            this.addListeners.add(action);
            current = new ArrayList<>(this.mods.values());
        }
        current.forEach(action);
    }

    public synchronized boolean isLoaded(String modId) {
        return this.mods.containsKey(modId);
    }
}
