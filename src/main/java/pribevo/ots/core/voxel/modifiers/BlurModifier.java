package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Averages each voxel with its face neighbours in Oklab, the neighbours weighted by strength. The
 * counterpart of {@link SharpeningModifier}.
 */
public record BlurModifier(float strength) implements VoxelModifier {
    /**
     * The six face neighbours; edge and corner neighbours are not counted.
     */
    private static final int[][] FACE_OFFSETS = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };

    public static BlurModifier defaults() {
        return new BlurModifier(1.0f);
    }

    public void apply(VoxelMesh mesh) {
        Long2LongOpenHashMap voxels = mesh.voxels();
        List<Long> hashes = new ArrayList<>();
        List<Integer> newColours = new ArrayList<>();
        for (Long2LongMap.Entry entry : voxels.long2LongEntrySet()) {
            long hash = entry.getLongKey();
            int x = VoxelKey.unpackX(hash);
            int y = VoxelKey.unpackY(hash);
            int z = VoxelKey.unpackZ(hash);
            float[] own = ColorOklab.fromSrgb(VoxelMesh.getVoxelPackedColour(entry.getLongValue()));
            float sumL = 0.0f;
            float sumA = 0.0f;
            float sumB = 0.0f;
            int count = 0;
            for (int[] offset : FACE_OFFSETS) {
                long neighbourHash = VoxelKey.pack(x + offset[0], y + offset[1], z + offset[2]);
                // Neighbours are read from the unmodified map because new colours are written only
                // after the loop.
                if (voxels.containsKey(neighbourHash)) {
                    float[] lab = ColorOklab.fromSrgb(VoxelMesh.getVoxelPackedColour(voxels.get(neighbourHash)));
                    sumL += lab[0];
                    sumA += lab[1];
                    sumB += lab[2];
                    count++;
                }
            }
            // A voxel with no face neighbours has nothing to average with; strength 0 would
            // give back the own colour anyway.
            if (count == 0 || strength <= 0.0f) {
                continue;
            }
            // Own colour weighs 1 and each neighbour weighs strength, so strength 1 is the plain
            // mean of the voxel and its neighbours.
            float weight = 1.0f + strength * count;
            hashes.add(hash);
            newColours.add(ColorOklab.toSrgb((own[0] + strength * sumL) / weight, (own[1] + strength * sumA) / weight,
                    (own[2] + strength * sumB) / weight));
        }
        for (int i = 0; i < hashes.size(); i++) {
            mesh.setVoxelColour(hashes.get(i), newColours.get(i));
        }
    }
}
