/*
 * Snaps each voxel's colour to the palette entry nearest to it by squared Euclidean distance in
 * Oklab. apply converts the palette once into packed sRGB plus a flat Oklab array of three floats
 * per entry, finds every voxel's entry with nearestEntry, and gathers all results before writing
 * them back.
 */
package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.List;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.voxel.VoxelMesh;

public record PaletteModifier(List<PaletteColour> colours) implements VoxelModifier {

    public PaletteModifier {
        // Copying gives the record an immutable palette that callers cannot change after
        // construction. List.copyOf rejects a null list and null elements.
        colours = List.copyOf(colours);
    }

    public static PaletteModifier defaults() {
        return new PaletteModifier(List.of());
    }

    public void apply(VoxelMesh mesh) {
        // With an empty palette nearestEntry would return index 0 into an empty array, so the mesh
        // is left unchanged.
        if (colours.isEmpty()) {
            return;
        }

        int[] paletteSrgb = new int[colours.size()];
        float[] paletteLab = new float[colours.size() * 3];
        for (int i = 0; i < colours.size(); i++) {
            PaletteColour paletteColour = colours.get(i);
            paletteSrgb[i] = ColorRgb.packFloat255(paletteColour.r(), paletteColour.g(), paletteColour.b());
            float[] lab = ColorOklab.fromSrgb(paletteSrgb[i]);
            paletteLab[i * 3] = lab[0];
            paletteLab[i * 3 + 1] = lab[1];
            paletteLab[i * 3 + 2] = lab[2];
        }

        int voxelCount = mesh.voxels().size();
        long[] hashes = new long[voxelCount];
        int[] newColours = new int[voxelCount];
        int index = 0;
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            int pc = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            hashes[index] = entry.getLongKey();
            // Entry i occupies Oklab slots 3i..3i+2, so the index nearestEntry returns also
            // indexes paletteSrgb.
            newColours[index] = paletteSrgb[nearestEntry(paletteLab, pc)];
            index++;
        }
        for (int i = 0; i < voxelCount; i++) {
            mesh.setVoxelColour(hashes[i], newColours[i]);
        }
    }

    private static int nearestEntry(float[] paletteLab, int packedColour) {
        float[] lab = ColorOklab.fromSrgb(packedColour);
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < paletteLab.length / 3; i++) {
            float dl = paletteLab[i * 3] - lab[0];
            float da = paletteLab[i * 3 + 1] - lab[1];
            float db = paletteLab[i * 3 + 2] - lab[2];
            float distance = dl * dl + da * da + db * db;
            // The strict comparison makes equally distant entries resolve to the earliest one in
            // the palette.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * A palette colour as floating-point RGB channels on a 0-255 scale.
     */
    public record PaletteColour(float r, float g, float b) {
    }
}
