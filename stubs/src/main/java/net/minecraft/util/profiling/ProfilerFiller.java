// Stand-in for Minecraft's ProfilerFiller: the profiler handed to reload listeners (nothing is measured).
package net.minecraft.util.profiling;

/**
 * Has none of Minecraft's push and pop methods.
 */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };
}
