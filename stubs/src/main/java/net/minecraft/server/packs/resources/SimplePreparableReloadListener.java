// Stand-in for Minecraft's SimplePreparableReloadListener: prepares a value off-thread, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Nothing here calls prepare or apply; Minecraft's reload runs prepare off-thread, then apply.
 */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T preparation, ResourceManager resourceManager, ProfilerFiller profiler);
}
