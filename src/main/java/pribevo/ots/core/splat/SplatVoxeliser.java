package pribevo.ots.core.splat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxelMesh;

import org.joml.Vector3f;

/**
 * Rasterises a splat cloud into a {@link VoxelMesh}. Each splat is treated as
 * an oriented 3D Gaussian: the cells inside its {@code sigma} ellipsoid
 * receive a weight from the Gaussian falloff scaled by the splat's opacity.
 * <p>
 * The result is weighted by density, not normalised against the densest cell:
 * a cell becomes a voxel when its accumulated weight reaches the density
 * threshold.
 */
public final class SplatVoxeliser {
    /** Term added to the diagonal of each splat's world-space covariance, keeping it invertible. */
    private static final float REGULARISER = 0.09F;

    /** Below this opacity a splat is treated as absent. */
    private static final float MIN_ALPHA = 0.02F;

    /** Per-axis cap, in cells, on the span rasterised for one splat. */
    private static final int MAX_SPAN = 48;

    /** Hard ceiling on one accumulator's distinct cells. */
    private static final int MAX_CELLS = 2_000_000;

    /** The ±32767 coordinate bounds of the voxel grid. */
    private static final int MAX_COORDINATE = 32_767;

    /**
     * Static utility; not instantiated.
     */
    private SplatVoxeliser() {
    }

    public static VoxelMesh voxelise(
            SplatCloud cloud,
            OtsTransform transform,
            SplatVoxeliseSettings settings,
            Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        return voxelise(cloud, transform, settings, List.of(), neighbourhoodCalculations);
    }

    public static VoxelMesh voxelise(
            SplatCloud cloud,
            OtsTransform transform,
            SplatVoxeliseSettings settings,
            List<SourceMask> masks,
            Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        return voxelise(cloud, transform, settings, masks, neighbourhoodCalculations, ParallelFor.parallelism());
    }

    /**
     * Exactly as {@link #voxelise}, with the partition count fixed instead of
     * read from the available parallelism.
     */
    static VoxelMesh voxeliseInPartitions(
            int partitions,
            SplatCloud cloud,
            OtsTransform transform,
            SplatVoxeliseSettings settings,
            Neighbourhood.Calculations neighbourhoodCalculations
    ) {
        return voxelise(cloud, transform, settings, List.of(), neighbourhoodCalculations, partitions);
    }

    private static VoxelMesh voxelise(
            SplatCloud cloud,
            OtsTransform transform,
            SplatVoxeliseSettings settings,
            List<SourceMask> masks,
            Neighbourhood.Calculations neighbourhoodCalculations,
            int partitions
    ) {
        // Voxels are emitted without neighbour updates; the neighbourhood is
        // recalculated once at the end.
        VoxelMesh voxelMesh = new VoxelMesh(Neighbourhood.Calculations.NONE);
        // An empty cloud skips the bounds computation and yields an empty mesh.
        if (!cloud.isEmpty()) {
            SplatBounds bounds = SplatBounds.compute(cloud, settings.outlierTrim());
            emit(voxelMesh, accumulateInPartitions(cloud, transform, bounds, settings, masks, partitions), settings);
        }
        // This runs even for an empty cloud, so the mesh always leaves here with its neighbourhood
        // computed.
        voxelMesh.recalculateNeighbour(neighbourhoodCalculations);
        return voxelMesh;
    }

    /**
     * Rasterises in partitions interleaved along z: partition {@code p} owns
     * the z-planes congruent to {@code p} modulo the partition count, so no
     * two partitions write the same cell.
     */
    private static Accumulator[] accumulateInPartitions(
            SplatCloud cloud,
            OtsTransform transform,
            SplatBounds bounds,
            SplatVoxeliseSettings settings,
            List<SourceMask> masks,
            int partitions
    ) {
        // Each partition gets an equal share of MAX_CELLS, rounded up.
        int cellBudget = (MAX_CELLS - 1) / partitions + 1;
        Accumulator[] owners = new Accumulator[partitions];
        if (partitions == 1) {
            // A single partition runs on the calling thread with the full budget.
            owners[0] = new Accumulator(settings.blendMode(), MAX_CELLS);
            accumulate(cloud, transform, bounds, settings, masks, owners[0], 0, 1);
            return owners;
        }
        // Every partition walks the whole cloud, but it only stores cells on its own planes.
        ParallelFor.range(partitions, 1, partition -> {
            Accumulator owner = new Accumulator(settings.blendMode(), cellBudget);
            accumulate(cloud, transform, bounds, settings, masks, owner, partition, partitions);
            // Each task writes only its own index, so the shared array needs no locking.
            owners[partition] = owner;
        });
        return owners;
    }

    /**
     * Accumulates the contribution of every visible splat to the cells on the
     * z-planes this partition owns.
     */
    private static void accumulate(
            SplatCloud cloud, OtsTransform transform, SplatBounds bounds,
            SplatVoxeliseSettings settings, List<SourceMask> masks,
            Accumulator accumulator, int zOffset, int zStride
    ) {
        boolean masked = SourceMasks.isActive(masks);
        float[] positions = cloud.positions();
        float[] covariances = cloud.covariances();
        byte[] colours = cloud.colours();
        float sigma = settings.sigma();
        // The Mahalanobis distance is compared squared, so sigma 3 gives a limit of 9.
        float mahalanobisMax = sigma * sigma;
        float[] meanToWorld = meanToWorldMatrix(transform);
        Vector3f mean = new Vector3f();
        float[] worldCovariance = new float[6];
        int[] span = new int[6];

        for (int index = 0; index < cloud.count(); index++) {
            // Byte 3 of each four-byte colour is opacity. The mask undoes Java's signed bytes, so
            // 0xFF reads as 1.0 and not as a negative number.
            float alpha = (colours[index * 4 + 3] & 0xFF) / 255F;
            if (alpha < MIN_ALPHA) {
                continue;
            }

            float rawX = positions[index * 3];
            float rawY = positions[index * 3 + 1];
            float rawZ = positions[index * 3 + 2];
            // Bounds and masks are tested against the raw position, before the transform.
            if (!bounds.contains(rawX, rawY, rawZ)) {
                continue;
            }
            if (masked && !SourceMasks.includes(masks, rawX, rawY, rawZ)) {
                continue;
            }

            // Only the mean gets the full transform. The covariance takes just the linear part,
            // because a translation does not change a spread.
            transform.applyTo(mean.set(rawX, rawY, rawZ));
            transformCovariance(covariances, index * 6, meanToWorld, worldCovariance);

            // The regulariser is added on the voxel axes, so every splat has a
            // minimum extent along each of them whatever its orientation.
            float c00 = worldCovariance[0] + REGULARISER;
            float c01 = worldCovariance[1];
            float c02 = worldCovariance[2];
            float c11 = worldCovariance[3] + REGULARISER;
            float c12 = worldCovariance[4];
            float c22 = worldCovariance[5] + REGULARISER;

            // Invert the covariance through its cofactors; splats whose
            // determinant is not clearly positive are skipped.
            float cofactor00 = c11 * c22 - c12 * c12;
            float cofactor01 = c02 * c12 - c01 * c22;
            float cofactor02 = c01 * c12 - c02 * c11;
            float determinant = c00 * cofactor00 + c01 * cofactor01 + c02 * cofactor02;
            // The negated comparison also rejects a NaN determinant, which would fail any ordinary
            // comparison and otherwise slip through to the inverse.
            if (!(determinant > 1e-30F)) {
                continue;
            }

            // The inverse of a symmetric matrix is symmetric, so six terms
            // describe it.
            float inverseDeterminant = 1F / determinant;
            float i00 = cofactor00 * inverseDeterminant;
            float i01 = cofactor01 * inverseDeterminant;
            float i02 = cofactor02 * inverseDeterminant;
            float i11 = (c00 * c22 - c02 * c02) * inverseDeterminant;
            float i12 = (c01 * c02 - c00 * c12) * inverseDeterminant;
            float i22 = (c00 * c11 - c01 * c01) * inverseDeterminant;

            float red = (colours[index * 4] & 0xFF) / 255F;
            float green = (colours[index * 4 + 1] & 0xFF) / 255F;
            float blue = (colours[index * 4 + 2] & 0xFF) / 255F;

            // hit records whether any cell of the ellipsoid was reached on any
            // plane, owned or not, so every partition agrees on it. Planes
            // this partition does not own are only scanned until the first hit.
            boolean hit = false;
            if (cellSpan(mean, sigma, c00, c11, c22, span)) {
                for (int z = span[4]; z <= span[5]; z++) {
                    boolean owned = owns(z, zOffset, zStride);
                    // Unowned planes are still scanned until the first hit, so every partition
                    // reaches the same hit result and only one partition applies the fallback
                    // below.
                    if (!owned && hit) {
                        continue;
                    }
                    float dz = z - mean.z;
                    float base = i22 * dz * dz;
                    // The quadratic form is expanded per plane and per row: the z-only terms go
                    // into base, and the cross terms into the coefficients of dy and dx, so the
                    // inner loop costs only a few multiplies.
                    float dyCoef = 2F * i12 * dz;
                    float dxCoef = 2F * i02 * dz;
                    for (int y = span[2]; y <= span[3]; y++) {
                        float dy = y - mean.y;
                        float rowBase = base + i11 * dy * dy + dyCoef * dy;
                        // This is the full linear coefficient of dx for this row, combining the z
                        // and y cross terms.
                        float dxRow = dxCoef + 2F * i01 * dy;
                        // The row's smallest value lies at dx = -dxRow / (2 i00), off the mean's x
                        // when the splat is turned or sheared.
                        if (rowBase - dxRow * dxRow / (4F * i00) > mahalanobisMax) {
                            continue;
                        }
                        for (int x = span[0]; x <= span[1]; x++) {
                            float dx = x - mean.x;
                            float mahalanobis2 = rowBase + dxRow * dx + i00 * dx * dx;
                            if (mahalanobis2 > mahalanobisMax) {
                                continue; // the span is the bounding box; its corners lie outside the ellipsoid
                            }
                            hit = true;
                            if (!owned) {
                                continue; // another partition owns this plane
                            }

                            accumulator.add(
                                    VoxelKey.pack(x, y, z),
                                    alpha * (float) Math.exp(-0.5F * mahalanobis2),
                                    red, green, blue
                            );
                        }
                    }
                }
            }
            // A splat smaller than a cell can fall between cell centres and touch none. The
            // fallback keeps it, and exactly one partition adds it because only the owner of cellZ
            // does.
            if (!hit) {
                // No cell fell inside the ellipsoid: the splat's full opacity
                // goes to the cell nearest its mean, if this partition owns it
                // and it is in range.
                int cellX = Math.round(mean.x);
                int cellY = Math.round(mean.y);
                int cellZ = Math.round(mean.z);
                // The range check matters here because the mean itself is not clamped, while the
                // span cells already are.
                if (owns(cellZ, zOffset, zStride)
                        && isInRange(cellX) && isInRange(cellY) && isInRange(cellZ)) {
                    accumulator.add(VoxelKey.pack(cellX, cellY, cellZ), alpha, red, green, blue);
                }
            }
        }
    }

    private static boolean owns(int z, int zOffset, int zStride) {
        // floorMod keeps negative planes in the right partition. For z = -1, offset 0 and stride 4
        // it gives 3, so the plane is not owned, where % would give -1.
        return Math.floorMod(z - zOffset, zStride) == 0;
    }

    /**
     * The bounding box, in cells, of this splat's {@code sigma}-sigma
     * ellipsoid, written straight into {@code span}.
     */
    private static boolean cellSpan(Vector3f mean, float sigma, float c00, float c11, float c22, int[] span) {
        // The per-axis extent is sigma times the square root of the diagonal variance, which
        // bounds the ellipsoid along that axis. The regulariser makes each root at least 0.3.
        return axisSpan(mean.x, sigma * (float) Math.sqrt(c00), span, 0)
                && axisSpan(mean.y, sigma * (float) Math.sqrt(c11), span, 1)
                && axisSpan(mean.z, sigma * (float) Math.sqrt(c22), span, 2);
    }

    /**
     * Caps one axis to {@link #MAX_SPAN} around its centre and clamps it to
     * the coordinate range; false when no cell is left.
     */
    private static boolean axisSpan(float centre, float extent, int[] span, int axis) {
        // The bounds are computed as longs so a huge extent cannot overflow int before the clamp.
        long lo = (long) Math.ceil(centre - extent);
        long hi = (long) Math.floor(centre + extent);
        // A span wider than MAX_SPAN is recentred to exactly MAX_SPAN + 1 cells. For lo = -10 and
        // hi = 60, mid is 25, giving cells 1 to 49. Weight outside that window is dropped.
        if (hi - lo > MAX_SPAN) {
            long mid = (lo + hi) / 2;
            lo = mid - MAX_SPAN / 2;
            hi = mid + MAX_SPAN / 2;
        }
        lo = Math.max(lo, -MAX_COORDINATE);
        hi = Math.min(hi, MAX_COORDINATE);
        if (lo > hi) {
            return false;
        }
        // After the clamp both bounds lie within ±MAX_COORDINATE, so the casts cannot overflow.
        span[axis * 2] = (int) lo;
        span[axis * 2 + 1] = (int) hi;
        return true;
    }

    private static void emit(VoxelMesh voxelMesh, Accumulator[] partitions, SplatVoxeliseSettings settings) {
        // Only built when hollowing: cells whose six face neighbours are all
        // occupied are left out.
        LongOpenHashSet occupied = settings.hollow() ? occupiedKeys(partitions, settings.densityThreshold()) : null;
        // With mean blending the weighted colour sums are divided by the total
        // weight here, per surviving cell.
        for (Accumulator accumulator : partitions) {
            for (int slot = 0; slot < accumulator.size; slot++) {
                // This uses the same >= test as occupiedKeys, so the hollow check and the emitted
                // set agree on which cells are occupied.
                if (accumulator.weight[slot] < settings.densityThreshold()) {
                    continue;
                }
                long key = accumulator.keys[slot];
                if (occupied != null && isEnclosed(occupied, key)) {
                    continue;
                }
                // In mean mode the sums are weighted by w, so dividing by the total weight gives
                // the weighted average colour. Other modes already store the final colour.
                float scale = settings.blendMode().isMean() ? 1F / accumulator.weight[slot] : 1F;
                voxelMesh.setVoxelWithoutNeighbours(
                        VoxelKey.unpackX(key),
                        VoxelKey.unpackY(key),
                        VoxelKey.unpackZ(key),
                        ColorRgb.packFloat01(
                                accumulator.redSum[slot] * scale,
                                accumulator.greenSum[slot] * scale,
                                accumulator.blueSum[slot] * scale
                        )
                );
            }
        }
    }

    private static LongOpenHashSet occupiedKeys(Accumulator[] partitions, float densityThreshold) {
        LongOpenHashSet occupied = new LongOpenHashSet();
        for (Accumulator accumulator : partitions) {
            for (int slot = 0; slot < accumulator.size; slot++) {
                if (accumulator.weight[slot] >= densityThreshold) {
                    occupied.add(accumulator.keys[slot]);
                }
            }
        }
        return occupied;
    }

    /** True when all six face neighbours of the cell are occupied. */
    private static boolean isEnclosed(LongOpenHashSet occupied, long key) {
        int x = VoxelKey.unpackX(key);
        int y = VoxelKey.unpackY(key);
        int z = VoxelKey.unpackZ(key);
        // A cell is dropped only if all six face neighbours are present, so shells one cell thick
        // are kept.
        return occupied.contains(VoxelKey.pack(x + 1, y, z)) && occupied.contains(VoxelKey.pack(x - 1, y, z))
                && occupied.contains(VoxelKey.pack(x, y + 1, z)) && occupied.contains(VoxelKey.pack(x, y - 1, z))
                && occupied.contains(VoxelKey.pack(x, y, z + 1)) && occupied.contains(VoxelKey.pack(x, y, z - 1));
    }

    /**
     * Row-major {@code R * diag(sx, sy, sz)}: the linear part of
     * {@link OtsTransform}.
     */
    private static float[] meanToWorldMatrix(OtsTransform transform) {
        float qw = transform.rotation.w;
        float qx = transform.rotation.x;
        float qy = transform.rotation.y;
        float qz = transform.rotation.z;

        // This is the standard rotation matrix of a unit quaternion. A quaternion that is not unit
        // length would also scale the result.
        float[] rotation = {
                1F - 2F * (qy * qy + qz * qz), 2F * (qx * qy - qw * qz), 2F * (qx * qz + qw * qy),
                2F * (qx * qy + qw * qz), 1F - 2F * (qx * qx + qz * qz), 2F * (qy * qz - qw * qx),
                2F * (qx * qz - qw * qy), 2F * (qy * qz + qw * qx), 1F - 2F * (qx * qx + qy * qy)
        };
        float[] scale = {transform.scale.x, transform.scale.y, transform.scale.z};

        float[] matrix = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Multiplying column j by scale j gives R * diag(s): the scale is applied first
                // and the rotation after it.
                matrix[row * 3 + column] = rotation[row * 3 + column] * scale[column];
            }
        }
        return matrix;
    }

    /**
     * {@code M * C * M^T} over the packed upper triangle.
     */
    private static void transformCovariance(float[] covariances, int offset, float[] matrix, float[] out) {
        float s00 = covariances[offset];
        float s01 = covariances[offset + 1];
        float s02 = covariances[offset + 2];
        float s11 = covariances[offset + 3];
        float s12 = covariances[offset + 4];
        float s22 = covariances[offset + 5];

        // M * C.
        float[] product = new float[9];
        for (int row = 0; row < 3; row++) {
            float m0 = matrix[row * 3];
            float m1 = matrix[row * 3 + 1];
            float m2 = matrix[row * 3 + 2];
            product[row * 3] = m0 * s00 + m1 * s01 + m2 * s02;
            product[row * 3 + 1] = m0 * s01 + m1 * s11 + m2 * s12;
            product[row * 3 + 2] = m0 * s02 + m1 * s12 + m2 * s22;
        }

        // (M * C) * M^T as row-row dots: each entry pairs a row of M * C with
        // a row of M, so no explicit transpose is needed.
        out[0] = dotRows(product, 0, matrix, 0);
        out[1] = dotRows(product, 0, matrix, 1);
        out[2] = dotRows(product, 0, matrix, 2);
        out[3] = dotRows(product, 1, matrix, 1);
        out[4] = dotRows(product, 1, matrix, 2);
        out[5] = dotRows(product, 2, matrix, 2);
    }

    private static float dotRows(float[] a, int rowA, float[] b, int rowB) {
        return a[rowA * 3] * b[rowB * 3] + a[rowA * 3 + 1] * b[rowB * 3 + 1] + a[rowA * 3 + 2] * b[rowB * 3 + 2];
    }

    private static boolean isInRange(int coordinate) {
        return coordinate >= -MAX_COORDINATE && coordinate <= MAX_COORDINATE;
    }

    /**
     * Per-partition cell store: parallel arrays of weights and colour sums,
     * reached through a key-to-slot map.
     */
    private static final class Accumulator {
        private static final int INITIAL_CAPACITY = 1024;

        private final VoxelBlendMode mode;
        private final int maxCells;

        private long[] keys = new long[INITIAL_CAPACITY];
        private float[] weight = new float[INITIAL_CAPACITY];
        private float[] redSum = new float[INITIAL_CAPACITY];
        private float[] greenSum = new float[INITIAL_CAPACITY];
        private float[] blueSum = new float[INITIAL_CAPACITY];
        private int size;

        private final Long2IntOpenHashMap keyToIndex = new Long2IntOpenHashMap();

        Accumulator(VoxelBlendMode mode, int maxCells) {
            this.mode = mode;
            this.maxCells = maxCells;
            // A missing key maps to -1, and add() relies on that negative value to detect a new
            // cell.
            keyToIndex.defaultReturnValue(-1);
        }

        void add(long key, float w, float red, float green, float blue) {
            int slot = keyToIndex.get(key);
            boolean fresh = slot < 0;
            if (fresh) {
                slot = allocate(key);
            }

            weight[slot] += w;
            if (mode.isMean()) {
                redSum[slot] += w * red;
                greenSum[slot] += w * green;
                blueSum[slot] += w * blue;
            } else if (fresh) {
                redSum[slot] = red;
                greenSum[slot] = green;
                blueSum[slot] = blue;
            } else {
                mode.fold(redSum, greenSum, blueSum, slot, red, green, blue);
            }
        }

        private int allocate(long key) {
            // The accumulator refuses to go past its budget rather than grow without bound. The
            // whole voxelisation then fails with this exception.
            if (size == maxCells) {
                throw new IllegalStateException(
                        "Splat voxelisation exceeded " + MAX_CELLS + " cells. "
                                + "Scale the object down or raise the density cutoff.");
            }
            if (size == keys.length) {
                grow();
            }
            int slot = size++;
            keys[slot] = key;
            keyToIndex.put(key, slot);
            return slot;
        }

        private void grow() {
            // Capacity doubles from 1024 and is capped at MAX_CELLS, so the arrays never exceed
            // the global ceiling.
            int newCapacity = Math.min(keys.length * 2, MAX_CELLS);
            keys = Arrays.copyOf(keys, newCapacity);
            weight = Arrays.copyOf(weight, newCapacity);
            redSum = Arrays.copyOf(redSum, newCapacity);
            greenSum = Arrays.copyOf(greenSum, newCapacity);
            blueSum = Arrays.copyOf(blueSum, newCapacity);
        }

    }
}
