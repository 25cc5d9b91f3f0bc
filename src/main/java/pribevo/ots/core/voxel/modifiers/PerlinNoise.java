package pribevo.ots.core.voxel.modifiers;

import java.util.Random;

/**
 * Improved gradient noise over a fixed permutation. It has no seed of its own: callers shift the
 * sample coordinates per seed, as {@link NoiseModifier} does.
 */
final class PerlinNoise {
    /**
     * The permutation of 0..255, written twice so lookups of an index plus one never wrap.
     */
    private static final int[] PERMUTATION = buildPermutation();

    private PerlinNoise() {
    }

    /** Noise at a point, roughly in [-1, 1]; it is 0 at every integer lattice point. */
    static float noise(float x, float y, float z) {
        // Math.floor rather than a cast, so negative coordinates round down. x = -0.5 gives cell
        // -1 and fraction 0.5, which keeps fx, fy and fz in [0, 1).
        int cellX = (int) Math.floor(x);
        int cellY = (int) Math.floor(y);
        int cellZ = (int) Math.floor(z);
        float fx = x - cellX;
        float fy = y - cellY;
        float fz = z - cellZ;
        // Masking to 0..255 tiles the noise every 256 units, including for negative cells.
        int xi = cellX & 255;
        int yi = cellY & 255;
        int zi = cellZ & 255;
        float u = fade(fx);
        float v = fade(fy);
        float w = fade(fz);

        // Each hashed sum is at most 255 + 255 = 510, so the +1 lookups reach index 511 at most,
        // inside the doubled table.
        int a = PERMUTATION[xi] + yi;
        int aa = PERMUTATION[a] + zi;
        int ab = PERMUTATION[a + 1] + zi;
        int b = PERMUTATION[xi + 1] + yi;
        int ba = PERMUTATION[b] + zi;
        int bb = PERMUTATION[b + 1] + zi;

        // Trilinear blend of the eight corner gradients, weighted by the faded offsets.
        return lerp(w,
                lerp(v,
                        lerp(u, grad(PERMUTATION[aa], fx, fy, fz), grad(PERMUTATION[ba], fx - 1, fy, fz)),
                        lerp(u, grad(PERMUTATION[ab], fx, fy - 1, fz), grad(PERMUTATION[bb], fx - 1, fy - 1, fz))),
                lerp(v,
                        lerp(u, grad(PERMUTATION[aa + 1], fx, fy, fz - 1), grad(PERMUTATION[ba + 1], fx - 1, fy, fz - 1)),
                        lerp(u, grad(PERMUTATION[ab + 1], fx, fy - 1, fz - 1), grad(PERMUTATION[bb + 1], fx - 1, fy - 1, fz - 1))));
    }

    /** 6t^5 - 15t^4 + 10t^3: zero first and second derivatives at both ends, so cells join smoothly. */
    private static float fade(float t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** Dot product of the offset with one of twelve cube-edge gradients picked by the hash. */
    private static float grad(int hash, float x, float y, float z) {
        // The low four bits pick one of 16 cases. Cases 12..15 repeat four of the twelve edges
        // already covered by 0..3.
        int h = hash & 15;
        float u = h < 8 ? x : y;
        float v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    private static int[] buildPermutation() {
        int[] base = new int[256];
        for (int i = 0; i < 256; i++) {
            base[i] = i;
        }
        // java.util.Random's sequence is fixed by its specification, so this fixed seed gives the
        // same permutation on every JVM and the noise field never changes between runs.
        Random random = new Random(0x5EEDL);
        // Fisher-Yates: j covers 0..i inclusive, so every ordering of 0..255 is equally likely
        // under the random source.
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = base[i];
            base[i] = base[j];
            base[j] = swap;
        }
        int[] doubled = new int[512];
        for (int i = 0; i < 512; i++) {
            doubled[i] = base[i & 255];
        }
        return doubled;
    }
}
