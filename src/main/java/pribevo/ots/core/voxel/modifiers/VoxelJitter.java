package pribevo.ots.core.voxel.modifiers;

/**
 * Deterministic per-voxel jitter. The multiplier is a pure function of the voxel hash, the seed
 * and the variance, so the same inputs always resolve to the same value. Different seeds give
 * different jitter fields over the same model.
 */
public final class VoxelJitter {
    private VoxelJitter() {
    }

    /**
     * The channel multiplier for a voxel in <code>[1 - variance, 1 + variance]</code>. Zero or
     * negative variance gives the identity multiplier 1.
     */
    public static float multiplier(long voxelHash, int seed, float variance) {
        if (variance <= 0.0f) {
            return 1.0f;
        }
        return 1.0f + unitSigned(voxelHash, seed) * variance;
    }

    /** A deterministic value in <code>[-1, 1)</code> keyed by the hash and the seed. */
    public static float unitSigned(long voxelHash, int seed) {
        // The seed is spread by the golden-ratio constant before XOR so close seeds give unrelated
        // fields.
        long mixed = mix(voxelHash ^ (Integer.toUnsignedLong(seed) * 0x9E3779B97F4A7C15L));
        // The top 24 bits give a float in [0, 1) exactly, then map to [-1, 1); 24 bits fit a float
        // mantissa with no rounding.
        return ((mixed >>> 40) / (float) (1 << 24)) * 2.0f - 1.0f;
    }

    /** splitmix64 finalizer: turns the keyed value into well-spread bits. */
    private static long mix(long value) {
        // Constants are the standard splitmix64 ones; changing them changes every jitter field.
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
