// Stand-in for Minecraft's RandomSource: a seeded random source (the stand-in's models never draw from it).
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {
    }

    /**
     * The seed is ignored, and unlike Minecraft's, this source has no methods to draw numbers.
     */
    public static RandomSource create(long seed) {
        return new RandomSource();
    }
}
