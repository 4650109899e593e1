// Stand-in for a loader's Mixin class provider: finds classes on the one application class loader.
package net.neoforged.fml.loading.mixin;

import java.net.URL;

import org.spongepowered.asm.service.IClassProvider;

/**
 * Finds game classes on the loader it is given, and agent classes on this provider's own loader.
 */
final class StandInClassProvider implements IClassProvider {
    private final ClassLoader loader;

    StandInClassProvider(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, this.loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, this.loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, StandInClassProvider.class.getClassLoader());
    }
}
