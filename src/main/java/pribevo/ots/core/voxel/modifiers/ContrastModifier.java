package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.ColorOklch;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Scales each colour's Oklab lightness away from mid-grey by a percentage, keeping chroma and hue.
 */
public record ContrastModifier(int contrast) implements VoxelModifier {
    /** Oklab lightness of the mid-grey that colours are pushed from or pulled to. */
    private static final float MID_LIGHTNESS = 0.5f;

    public static ContrastModifier defaults() {
        // 100% keeps every lightness where it is.
        return new ContrastModifier(100);
    }

    public void apply(VoxelMesh mesh) {
        // Example: contrast 150 moves lightness 0.7 to 0.8 and contrast 50 moves it to 0.6; a
        // negative value mirrors lightness about mid-grey.
        float factor = contrast / 100.0f;
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            float[] lch = ColorOklch.fromSrgb(VoxelMesh.getVoxelPackedColour(entry.getLongValue()));
            // Above 100 lightness spreads out from mid-grey, below 100 it gathers in, and 0 puts
            // every colour at mid-grey lightness.
            float lightness = Math.clamp((lch[0] - MID_LIGHTNESS) * factor + MID_LIGHTNESS, 0.0f, 1.0f);
            // OKLCH lowers chroma only as far as the new lightness needs to stay in sRGB, so the
            // hue does not drift as it would with per-channel clamping.
            mesh.setVoxelColour(entry.getLongKey(), ColorOklch.toSrgb(lightness, lch[1], lch[2]));
        }
    }
}
