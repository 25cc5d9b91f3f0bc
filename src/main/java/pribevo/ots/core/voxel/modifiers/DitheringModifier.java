package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Ordered dithering: a 4x4x4 threshold pattern, fixed by position, offsets each voxel's Oklab
 * lightness so flat bands break into a fine texture. It takes no seed.
 */
public record DitheringModifier(int magnitude) implements VoxelModifier {
    public static DitheringModifier defaults() {
        return new DitheringModifier(16);
    }

    public void apply(VoxelMesh mesh) {
        // Magnitude is on the 0..255 byte scale; the lightness offsets span one magnitude in all.
        float span = magnitude / 255.0f;
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            long hash = entry.getLongKey();
            int rank = threshold(VoxelKey.unpackX(hash), VoxelKey.unpackY(hash), VoxelKey.unpackZ(hash));
            // Centring the 64 ranks on zero keeps the average lightness of a filled pattern where
            // it was.
            float offset = ((rank + 0.5f) / 64.0f - 0.5f) * span;
            float[] lab = ColorOklab.fromSrgb(VoxelMesh.getVoxelPackedColour(entry.getLongValue()));
            mesh.setVoxelColour(hash, ColorOklab.toSrgb(Math.clamp(lab[0] + offset, 0.0f, 1.0f), lab[1], lab[2]));
        }
    }

    /**
     * The rank 0..63 of a position in the 4x4x4 pattern. The low coordinate bits pick the high
     * rank bits, so consecutive ranks land far apart, as in a Bayer matrix.
     */
    private static int threshold(int x, int y, int z) {
        // floorMod keeps negative coordinates on the same repeating pattern.
        int px = Math.floorMod(x, 4);
        int py = Math.floorMod(y, 4);
        int pz = Math.floorMod(z, 4);
        // Example: (1, 0, 0) gives cell(1, 0, 0) = 7 and cell(0, 0, 0) = 0, so rank 56.
        return cell(px & 1, py & 1, pz & 1) * 8 + cell(px >> 1, py >> 1, pz >> 1);
    }

    /**
     * Ranks the 2x2x2 cube: the top bit is the cell's parity, so ranks 0-3 and 4-7 each fill a
     * tetrahedron with no two cells sharing a face.
     */
    private static int cell(int x, int y, int z) {
        // The bits are the parity, x ^ y and x; together they determine x, y and z, so the eight
        // cells take ranks 0-7 once each.
        return ((x ^ y ^ z) << 2) | ((x ^ y) << 1) | x;
    }
}
