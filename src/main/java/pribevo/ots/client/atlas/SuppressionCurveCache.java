/*
 * Keeps one suppression curve for the most recent atlas and palette. The atlas is compared by
 * reference and the palette by value. The palette is copied, so a caller changing its list later
 * cannot make a stale curve look current. List.copyOf throws on null elements.
 */
package pribevo.ots.client.atlas;

import java.util.List;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.PaletteSuppression;
import pribevo.ots.core.block.SuppressionCurve;

/**
 * Caches the suppression curve of the last palette and atlas, rebuilding
 * it only when either changes.
 */
public final class SuppressionCurveCache {
    private static BlockAtlas cachedAtlas;
    private static List<Integer> cachedPalette;
    private static SuppressionCurve cachedCurve;

    private SuppressionCurveCache() {}

    public static SuppressionCurve forPalette(BlockAtlas atlas, List<Integer> palette) {
        // With a single slot, calls that alternate between two palettes rebuild the curve each
        // time.
        if (cachedAtlas != atlas || !palette.equals(cachedPalette)) {
            cachedAtlas = atlas;
            cachedPalette = List.copyOf(palette);
            cachedCurve = PaletteSuppression.curveOf(atlas, palette);
        }
        return cachedCurve;
    }
}
