package pribevo.ots.core.voxel.modifiers;

import pribevo.ots.core.common.ColorOklch;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * Lightens and tints surface voxels that are more convex than the object's typical surface. The
 * radius sets how large a feature counts as an edge; the threshold is in convexity units above
 * that typical value.
 */
public record EdgeHighlightModifier(float strength, int radius, float threshold, int hueShift, int saturation, float noiseVariance)
        implements VoxelModifier {
    public static EdgeHighlightModifier defaults() {
        return new EdgeHighlightModifier(1.0f, VoxelCurvature.DEFAULT_RADIUS, VoxelCurvature.DEFAULT_THRESHOLD, 0, 100, 0.0f);
    }

    public void apply(VoxelMesh mesh, int seed, VoxelSolidity solidity) {
        // The clamped radius feeds both the field and maxConvexity, so the span matches the
        // field's scale.
        int useRadius = VoxelCurvature.clampRadius(radius);
        VoxelCurvatureField field = VoxelCurvatureField.of(mesh, solidity, useRadius);
        float baseline = field.baseline();
        // Measured from the baseline, so an object that is convex all over highlights only what
        // stands out from the rest; the span is what remains up to a lone voxel's convexity.
        float span = Math.max(VoxelCurvature.maxConvexity(useRadius) - baseline - threshold, 1.0e-6f);
        // The field holds its own copy of the geometry, so colours can be written while reading it.
        for (int i = 0; i < field.size(); i++) {
            float relative = field.convexityAt(i) - baseline;
            if (relative <= threshold) {
                continue;
            }
            long hash = field.hashAt(i);
            // Example: with strength 1, an excess over the threshold of half the span gives t =
            // 0.5 before jitter.
            float t = Math.clamp(strength * (relative - threshold) / span, 0.0f, 1.0f)
                    * VoxelJitter.multiplier(hash, seed, noiseVariance);
            float[] lch = ColorOklch.fromSrgb(VoxelMesh.getVoxelPackedColour(mesh.voxels().get(hash)));
            // Every change is weighted by t, so weak edges get a little of each and the strongest
            // get the full lightening, saturation scale and hue shift.
            float lightness = lch[0] + (1.0f - lch[0]) * t;
            // Saturation 100 keeps the chroma at any t; with t = 1, 0 removes the chroma and 200
            // doubles it.
            float chroma = lch[1] * (1.0f + (saturation / 100.0f - 1.0f) * t);
            mesh.setVoxelColour(hash, ColorOklch.toSrgb(lightness, chroma, lch[2] + hueShift * t));
        }
    }
}
