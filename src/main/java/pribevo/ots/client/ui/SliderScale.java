package pribevo.ots.client.ui;

/**
 * Maps a slider's linear drag position onto a value range.
 */
@FunctionalInterface
public interface SliderScale {
    /** Value at {@code fraction} (0 to 1 across the bar) of {@code min}..{@code max}. */
    double toValue(double fraction, double min, double max);

    default double toFraction(double value, double min, double max) {
        // Undefined when min equals max: 0/0 gives NaN.
        return (value - min) / (max - min);
    }

    static SliderScale linear() {
        // E.g. fraction 0.5 over 0..10 gives 5.
        return (fraction, min, max) -> min + fraction * (max - min);
    }

    /**
     * Exponent above 1 gives resolution to small values. value = min + fraction^k * (max - min).
     */
    static SliderScale power(double exponent) {
        return new SliderScale() {
            @Override
            public double toValue(double fraction, double min, double max) {
                // E.g. exponent 2 over 0..100: fraction 0.5 gives 25, so the left half of the bar
                // covers the bottom quarter of the range.
                return min + Math.pow(fraction, exponent) * (max - min);
            }

            @Override
            public double toFraction(double value, double min, double max) {
                // Clamped first so out-of-range values map to the bar's ends instead of NaN from a
                // fractional power of a negative base.
                double warped = Math.clamp((value - min) / (max - min), 0, 1);
                // Inverse of toValue: with exponent 2, value 25 of 0..100 gives 0.5.
                return Math.pow(warped, 1.0 / exponent);
            }
        };
    }
}
