/*
 * Swaps colours that lie near chosen source colours for target colours. In stacked mode a colour
 * passes through every entry in list order, so a later entry can match a colour an earlier entry
 * produced. Otherwise only the entry with the closest source in Oklab applies. All new colours are
 * computed before any are written back.
 */
package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.voxel.VoxelMesh;

public record RemapModifier(List<RemapEntry> map, boolean isStacked) implements VoxelModifier {
    /**
     * Converts an entry's radius into the Oklab distance units that both remap modes compare
     * against.
     */
    private static final float RADIUS_SCALE = 0.0022624435f;

    public static RemapModifier defaults() {
        return new RemapModifier(List.of(), true);
    }

    public void apply(VoxelMesh mesh) {
        List<Long> hashes = new ArrayList<>();
        List<Integer> newColours = new ArrayList<>();
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            int pc = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            int newColour = isStacked ? remapStacked(pc) : remapNearest(pc);
            hashes.add(entry.getLongKey());
            newColours.add(newColour);
        }
        for (int i = 0; i < hashes.size(); i++) {
            mesh.setVoxelColour(hashes.get(i), newColours.get(i));
        }
    }

    private int remapStacked(int colour) {
        int current = colour;
        for (RemapEntry entry : map) {
            // With <=, a radius of 0 still matches a colour equal to the source, since the
            // distance is then 0. Nearest mode uses < and never matches at radius 0.
            if (ColorOklab.distanceSquaredSrgb(entry.source(), current) <= squaredRadius(entry)) {
                current = entry.target();
            }
        }
        return current;
    }

    private int remapNearest(int colour) {
        // An empty map would leave best null, so the colour is returned unchanged.
        if (map.isEmpty()) {
            return colour;
        }
        float[] lab = ColorOklab.fromSrgb(colour);
        RemapEntry best = null;
        float bestDistanceSquared = Float.MAX_VALUE;
        for (RemapEntry entry : map) {
            float[] entryLab = ColorOklab.fromSrgb(entry.source());
            float distanceSquared = ColorOklab.distanceSquared(entryLab, lab);
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = entry;
            }
        }
        // The chosen entry is applied only inside its own radius. Otherwise the original colour is
        // kept, even though a nearest entry exists.
        return bestDistanceSquared < squaredRadius(best) ? best.target() : colour;
    }

    private static float squaredRadius(RemapEntry entry) {
        // A negative radius is treated as 0.
        float radius = Math.max(entry.radius(), 0.0f) * RADIUS_SCALE;
        return radius * radius;
    }

    public record RemapEntry(int source, int target, float radius) {
    }
}
