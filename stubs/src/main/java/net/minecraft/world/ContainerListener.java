// Stand-in for Minecraft's ContainerListener: something that hears a SimpleContainer change.
package net.minecraft.world;

@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}
