package pribevo.ots.core.voxel.modifiers;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * Darkens surface voxels that are more concave than the object's typical surface, in linear light,
 * up to a maximum darkening.
 */
public record AmbientOcclusionModifier(float strength, int radius, float threshold, float maxDarkening, float noiseVariance)
        implements VoxelModifier {
    public static AmbientOcclusionModifier defaults() {
        return new AmbientOcclusionModifier(1.0f, VoxelCurvature.DEFAULT_RADIUS, VoxelCurvature.DEFAULT_THRESHOLD, 0.5f, 0.0f);
    }

    public void apply(VoxelMesh mesh, int seed, VoxelSolidity solidity) {
        // The clamped radius feeds both the field and maxConcavity, so the span matches the
        // field's scale.
        int useRadius = VoxelCurvature.clampRadius(radius);
        VoxelCurvatureField field = VoxelCurvatureField.of(mesh, solidity, useRadius);
        float baseline = field.baseline();
        // Concavity is measured down from the baseline; the deepest reachable value is a voxel
        // whose whole neighbourhood is solid.
        float span = Math.max(baseline + VoxelCurvature.maxConcavity(useRadius) - threshold, 1.0e-6f);
        // The field holds its own copy of the geometry, so colours can be written while reading it.
        for (int i = 0; i < field.size(); i++) {
            float concavity = baseline - field.convexityAt(i);
            // Cells at or below the threshold keep their colour; just above it, the darkening
            // starts near zero.
            if (concavity <= threshold) {
                continue;
            }
            long hash = field.hashAt(i);
            // The jitter varies the darkening before the cap, so maxDarkening is never exceeded.
            float darkening = Math.min(maxDarkening,
                    strength * (concavity - threshold) / span * VoxelJitter.multiplier(hash, seed, noiseVariance));
            int colour = VoxelMesh.getVoxelPackedColour(mesh.voxels().get(hash));
            // Linear-light interpolation to black: a darkening of 0.5 halves each linear channel.
            mesh.setVoxelColour(hash, ColorLinear.lerp(colour, ColorRgb.BLACK, darkening));
        }
    }
}
