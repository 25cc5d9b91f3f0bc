package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

public record SharpeningModifier(float strength) implements VoxelModifier {
    /**
     * The six face neighbours; edge and corner neighbours are not counted.
     */
    private static final int[][] FACE_OFFSETS = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };

    public static SharpeningModifier defaults() {
        return new SharpeningModifier(1.0f);
    }

    public void apply(VoxelMesh mesh) {
        mixWithFaceNeighbours(mesh, (own, sumL, sumA, sumB, count) -> {
            // Pushes each Oklab component away from the neighbour mean by strength; only lightness
            // is clamped to [0, 1].
            float l = Math.clamp(own[0] + strength * (own[0] - sumL / count), 0.0f, 1.0f);
            float a = own[1] + strength * (own[1] - sumA / count);
            float b = own[2] + strength * (own[2] - sumB / count);
            return ColorOklab.toSrgb(l, a, b);
        });
    }

    /** A voxel's new colour from its own Oklab colour and the Oklab sums over its {@code count} face neighbours. */
    interface FaceNeighbourMix {
        int mix(float[] own, float sumL, float sumA, float sumB, int count);
    }

    /**
     * Gives each voxel the colour {@code mix} makes of it and its face neighbours, in Oklab. Shared with
     * {@link BlurModifier}.
     */
    static void mixWithFaceNeighbours(VoxelMesh mesh, FaceNeighbourMix mix) {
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
            // A voxel with no face neighbours has nothing to mix with, so it keeps its colour.
            if (count == 0) {
                continue;
            }
            hashes.add(hash);
            newColours.add(mix.mix(own, sumL, sumA, sumB, count));
        }
        for (int i = 0; i < hashes.size(); i++) {
            mesh.setVoxelColour(hashes.get(i), newColours.get(i));
        }
    }
}
