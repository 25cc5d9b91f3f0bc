/*
 * Posterises voxel colours by rounding each channel to the nearest multiple of a step derived from
 * factor.
 */
package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.voxel.VoxelMesh;

public record QuantisationModifier(int factor) implements VoxelModifier {
    public static QuantisationModifier defaults() {
        return new QuantisationModifier(8);
    }

    public void apply(VoxelMesh mesh) {
        // The step is factor squared over 255. The default 8 gives about 0.25, and 128 gives about
        // 64.25, which turns a red of 100 into round(1.56) times 64.25, or 128.5. A factor of 0
        // makes the step 0 and returns before any division.
        float useFactor = (float) Math.pow(factor / 255.0f, 2) * 255.0f;
        if (useFactor == 0.0f) {
            return;
        }

        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            int pc = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            float qr = Math.round(ColorRgb.red(pc) / useFactor) * useFactor;
            float qg = Math.round(ColorRgb.green(pc) / useFactor) * useFactor;
            float qb = Math.round(ColorRgb.blue(pc) / useFactor) * useFactor;
            mesh.setVoxelColour(entry.getLongKey(), ColorRgb.packFloat255(qr, qg, qb));
        }
    }
}
