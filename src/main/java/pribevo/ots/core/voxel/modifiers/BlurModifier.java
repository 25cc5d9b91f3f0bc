package pribevo.ots.core.voxel.modifiers;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Averages each voxel with its face neighbours in Oklab, the neighbours weighted by strength. The
 * counterpart of {@link SharpeningModifier}, whose neighbour pass it shares.
 */
public record BlurModifier(float strength) implements VoxelModifier {
    public static BlurModifier defaults() {
        return new BlurModifier(1.0f);
    }

    public void apply(VoxelMesh mesh) {
        // Strength 0 leaves every colour as it is, so the pass is skipped.
        if (strength <= 0.0f) {
            return;
        }
        SharpeningModifier.mixWithFaceNeighbours(mesh, (own, sumL, sumA, sumB, count) -> {
            // Own colour weighs 1 and each neighbour weighs strength, so strength 1 is the plain
            // mean of the voxel and its neighbours.
            float weight = 1.0f + strength * count;
            // Example: strength 1 with 6 neighbours gives weight 7, so the voxel and each
            // neighbour count one seventh.
            return ColorOklab.toSrgb((own[0] + strength * sumL) / weight, (own[1] + strength * sumA) / weight,
                    (own[2] + strength * sumB) / weight);
        });
    }
}
