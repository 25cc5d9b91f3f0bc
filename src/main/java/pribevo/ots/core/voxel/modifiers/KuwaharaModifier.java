package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Kuwahara filter in Oklab: each voxel takes the mean colour of whichever of its eight octant
 * windows varies least, so regions flatten while edges between them stay sharp.
 */
public record KuwaharaModifier(int radius) implements VoxelModifier {
    /** Voxels per parallel chunk; each voxel looks up (2 * radius + 1)^3 cells, 125 at radius 2. */
    private static final int MIN_PER_WORKER = 1024;

    public static KuwaharaModifier defaults() {
        return new KuwaharaModifier(2);
    }

    public void apply(VoxelMesh mesh) {
        int size = mesh.voxels().size();
        long[] hashes = new long[size];
        int[] colours = new int[size];
        float[][] labs = new float[size][];
        // Maps each voxel to its slot, so window cells are read from the colours as they were
        // before this pass, not from ones already written.
        Long2IntOpenHashMap slots = new Long2IntOpenHashMap(size);
        // -1 marks an empty cell, since real slots start at 0.
        slots.defaultReturnValue(-1);
        int index = 0;
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            hashes[index] = entry.getLongKey();
            colours[index] = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            labs[index] = ColorOklab.fromSrgb(colours[index]);
            slots.put(hashes[index], index);
            index++;
        }

        int[] newColours = new int[size];
        // A radius of 0 or less still uses a 3x3x3 cube.
        int extent = Math.max(radius, 1);
        // Each voxel only reads the snapshot and writes its own slot, so chunks can run at once.
        ParallelFor.range(size, MIN_PER_WORKER, i -> newColours[i] = filtered(hashes[i], colours[i], labs, slots, extent));
        for (int i = 0; i < size; i++) {
            // Colours are written only after every voxel has been filtered, so no window read a
            // new colour.
            mesh.setVoxelColour(hashes[i], newColours[i]);
        }
    }

    private static int filtered(long hash, int colour, float[][] labs, Long2IntOpenHashMap slots, int extent) {
        int x = VoxelKey.unpackX(hash);
        int y = VoxelKey.unpackY(hash);
        int z = VoxelKey.unpackZ(hash);
        // The surrounding cube is split by the sign of each offset into 27 parts, each cell looked
        // up once. Per part: the sums of L, a and b, of their squares, and the occupied count.
        float[][] parts = new float[27][5];
        for (int dz = -extent; dz <= extent; dz++) {
            for (int dy = -extent; dy <= extent; dy++) {
                for (int dx = -extent; dx <= extent; dx++) {
                    // Empty cells return -1 and are skipped, so the window statistics count
                    // occupied cells only.
                    int slot = slots.get(VoxelKey.pack(x + dx, y + dy, z + dz));
                    if (slot < 0) {
                        continue;
                    }
                    float[] lab = labs[slot];
                    // Each signum shifted to 0..2 picks the part: offsets (-1, 0, +1) give 0 + 3 +
                    // 18 = 21.
                    float[] part = parts[(Integer.signum(dx) + 1) + 3 * (Integer.signum(dy) + 1) + 9 * (Integer.signum(dz) + 1)];
                    part[0] += lab[0];
                    part[1] += lab[1];
                    part[2] += lab[2];
                    part[3] += lab[0] * lab[0] + lab[1] * lab[1] + lab[2] * lab[2];
                    part[4]++;
                }
            }
        }

        float bestVariance = Float.MAX_VALUE;
        float[] bestSum = null;
        // The eight windows share the voxel as a corner and reach extent cells along each axis in
        // the octant's direction: each is the union of the zero part and one signed part per axis.
        for (int octant = 0; octant < 8; octant++) {
            // A clear octant bit picks the positive side (2) of that axis and a set bit the
            // negative side (0).
            int sx = (octant & 1) == 0 ? 2 : 0;
            int sy = (octant & 2) == 0 ? 2 : 0;
            int sz = (octant & 4) == 0 ? 2 : 0;
            float[] sum = new float[5];
            // Each part uses either the zero slice (1) or the octant's signed slice per axis;
            // octant 0 with part 7 reads part 26, the all-positive corner.
            for (int part = 0; part < 8; part++) {
                int px = (part & 1) == 0 ? 1 : sx;
                int py = (part & 2) == 0 ? 1 : sy;
                int pz = (part & 4) == 0 ? 1 : sz;
                float[] values = parts[px + 3 * py + 9 * pz];
                for (int i = 0; i < 5; i++) {
                    sum[i] += values[i];
                }
            }
            // A window holding only the voxel itself has zero variance and would always win,
            // leaving the voxel as it was; such a window is passed over.
            float count = sum[4];
            if (count < 2) {
                continue;
            }
            // Variance summed over L, a and b: the mean squared distance from the window's mean.
            float variance = (sum[3] - (sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]) / count) / count;
            // Strict less-than keeps the lowest-numbered octant on a tie.
            if (variance < bestVariance) {
                bestVariance = variance;
                bestSum = sum;
            }
        }
        // A voxel with no occupied cell around it keeps its exact colour.
        return bestSum == null ? colour : ColorOklab.toSrgb(bestSum[0] / bestSum[4], bestSum[1] / bestSum[4], bestSum[2] / bestSum[4]);
    }
}
