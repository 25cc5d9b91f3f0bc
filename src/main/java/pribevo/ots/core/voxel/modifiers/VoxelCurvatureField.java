package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * Per-surface-voxel convexity field over a solid occupancy, held as flat long and float arrays
 * rather than a map.
 */
public final class VoxelCurvatureField {
    /** Bucket count for the median estimate. */
    private static final int MEDIAN_BUCKETS = 512;

    private final long[] hashes;
    private final float[] convexities;
    private final int size;
    private final int radius;

    /** Estimated median convexity of the surface voxels. */
    private final float baseline;

    /** Builds the field for the occupancy at the given radius, keeping only surface voxels. */
    public static VoxelCurvatureField of(VoxelMesh mesh, VoxelSolidity solidity, int radius) {
        // Arrays are sized for every voxel; only the first size entries are filled with surface
        // voxels.
        int capacity = mesh.voxels().size();
        long[] hashes = new long[capacity];
        float[] convexities = new float[capacity];
        int size = 0;

        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            long hash = entry.getLongKey();
            int x = VoxelKey.unpackX(hash);
            int y = VoxelKey.unpackY(hash);
            int z = VoxelKey.unpackZ(hash);
            if (!VoxelCurvature.isSurface(solidity, x, y, z)) {
                continue;
            }
            hashes[size] = hash;
            convexities[size] = VoxelCurvature.convexity(solidity, x, y, z, radius);
            size++;
        }

        return new VoxelCurvatureField(hashes, convexities, size, radius, median(convexities, size, radius));
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public long hashAt(int index) {
        return hashes[index];
    }

    public float convexityAt(int index) {
        return convexities[index];
    }

    /** The estimated median convexity of the surface voxels. */
    public float baseline() {
        return baseline;
    }

    /** The radius this field was built at. */
    public int radius() {
        return radius;
    }

    /**
     * Estimates the median convexity from a histogram over the whole range the measure can reach,
     * [flatDensity - 1, flatDensity], so estimation reads no maximum back from the data.
     */
    private static float median(float[] convexities, int size, int radius) {
        if (size == 0) {
            return 0.0f;
        }

        // Convexity lies in [flatDensity - 1, flatDensity], a range of width 1, so multiplying by
        // MEDIAN_BUCKETS maps it onto the buckets without a divisor.
        float min = VoxelCurvature.flatDensity(radius) - 1.0f;
        int[] buckets = new int[MEDIAN_BUCKETS];
        for (int i = 0; i < size; i++) {
            int bucket = (int) ((convexities[i] - min) * MEDIAN_BUCKETS);
            // Clamping keeps a convexity equal to the top of the range in the last bucket.
            buckets[Math.max(0, Math.min(MEDIAN_BUCKETS - 1, bucket))]++;
        }

        // The first bucket whose running count passes size / 2 holds the median; with 5 values it
        // is the bucket holding the third.
        int target = size / 2;
        int running = 0;
        for (int bucket = 0; bucket < MEDIAN_BUCKETS; bucket++) {
            running += buckets[bucket];
            if (running > target) {
                // Returns the bucket centre, so the estimate is off by at most half a bucket,
                // about 0.001.
                return min + (bucket + 0.5f) / MEDIAN_BUCKETS;
            }
        }

        // Only reached if the counts do not pass the target.
        return min;
    }

    /**
     * The arrays are kept as they are, not copied.
     */
    private VoxelCurvatureField(long[] hashes, float[] convexities, int size, int radius, float baseline) {
        this.hashes = hashes;
        this.convexities = convexities;
        this.size = size;
        this.radius = radius;
        this.baseline = baseline;
    }
}
