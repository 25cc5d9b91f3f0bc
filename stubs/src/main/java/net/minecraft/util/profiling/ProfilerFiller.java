// Stand-in for Minecraft's ProfilerFiller: the profiler handed to reload phases.
package net.minecraft.util.profiling;

/**
 * This has none of Minecraft's push and pop methods.
 */
public interface ProfilerFiller {
}
