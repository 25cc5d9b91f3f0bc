package pribevo.ots.core.block;

import java.util.HashSet;
import java.util.Set;

/**
 * A palette's suppressible blocks sorted by the noise weight at which each is suppressed.
 *
 * The thresholds do not depend on the weight, so the order is fixed and a higher weight only
 * ever suppresses more.
 */
public final class SuppressionCurve {
    /**
     * Shared instance; its arrays are empty, so sharing cannot leak state.
     */
    private static final SuppressionCurve EMPTY = new SuppressionCurve(new int[0], new float[0], 0);

    private final int[] ids;
    private final float[] thresholds;
    private final int paletteSize;

    public static SuppressionCurve empty() {
        return EMPTY;
    }

    public static SuppressionCurve of(int[] ids, float[] thresholds, int paletteSize) {
        return new SuppressionCurve(ids, thresholds, paletteSize);
    }

    public int paletteSize() {
        return paletteSize;
    }

    /// The number of blocks suppressed at weight `noiseWeight`: every block whose threshold
    /// is below it.
    public int countAt(float noiseWeight) {
        // Binary search for the first threshold not below noiseWeight, relying on ascending order.
        int low = 0;
        int high = thresholds.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            // Strict less-than: a block whose threshold equals the weight is not yet suppressed.
            if (thresholds[middle] < noiseWeight) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public Set<Integer> suppressedAt(float noiseWeight) {
        int count = countAt(noiseWeight);
        Set<Integer> suppressed = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            suppressed.add(ids[i]);
        }
        return suppressed;
    }

    /// The weight at which the first block is suppressed, or infinity when none ever are.
    public float firstThreshold() {
        return thresholds.length == 0 ? Float.POSITIVE_INFINITY : thresholds[0];
    }

    private SuppressionCurve(int[] ids, float[] thresholds, int paletteSize) {
        this.ids = ids;
        this.thresholds = thresholds;
        this.paletteSize = paletteSize;
    }
}
