// Stand-in for Minecraft's PreparableReloadListener: a data reload in two steps, prepared then applied after a barrier.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                   ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                   Executor backgroundExecutor, Executor gameExecutor);

    /** Waits until every listener has prepared, then hands the prepared value on. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
