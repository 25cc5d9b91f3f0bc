package pribevo.ots.core.common;

/**
 * OKLCH is the cylindrical form of {@link ColorOklab}: perceptual lightness, chroma, and hue. Chroma requests that
 * cannot be represented in sRGB are compressed only as far as needed.
 */
public final class ColorOklch {

    private static final int GAMUT_SEARCH_STEPS = 16;
    private static final float GAMUT_EPSILON = 1.0e-4F;

    private ColorOklch() {
    }

    public static float[] fromSrgb(int packedRgb) {
        float[] oklab = ColorOklab.fromSrgb(packedRgb);
        // Grey inputs give chroma 0, and atan2(0,0) then gives hue 0.
        float chroma = (float) Math.hypot(oklab[1], oklab[2]);
        float hue = (float) Math.toDegrees(Math.atan2(oklab[2], oklab[1]));
        // atan2 returns -180..180, so the hue is wrapped into [0,360).
        return new float[] { oklab[0], chroma, wrapDegrees(hue) };
    }

    /**
     * Converts OKLCH to an sRGB colour. If the requested chroma is out of gamut, a fixed-iteration bisection finds the
     * largest chroma whose linear channels are all valid.
     */
    public static int toSrgb(float lightness, float chroma, float hueDegrees) {
        float l = Math.clamp(lightness, 0.0F, 1.0F);
        float radians = (float) Math.toRadians(hueDegrees);
        float aUnit = (float) Math.cos(radians);
        float bUnit = (float) Math.sin(radians);
        // Negative chroma is treated as 0, which is always in gamut for a clamped lightness.
        float requestedChroma = Math.max(chroma, 0.0F);
        if (isInGamut(l, aUnit * requestedChroma, bUnit * requestedChroma)) {
            return ColorOklab.toSrgb(l, aUnit * requestedChroma, bUnit * requestedChroma);
        }

        float low = 0.0F;
        float high = requestedChroma;
        // Sixteen halvings narrow the bracket to requestedChroma / 65536; low always stays in
        // gamut.
        for (int i = 0; i < GAMUT_SEARCH_STEPS; i++) {
            float candidate = (low + high) * 0.5F;
            if (isInGamut(l, aUnit * candidate, bUnit * candidate)) {
                low = candidate;
            } else {
                high = candidate;
            }
        }
        return ColorOklab.toSrgb(l, aUnit * low, bUnit * low);
    }

    public static float wrapDegrees(float degrees) {
        // Java % keeps the dividend's sign, so -30 gives -30 and is shifted to 330.
        float wrapped = degrees % 360.0F;
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }

    private static boolean isInGamut(float lightness, float a, float b) {
        float[] linear = ColorOklab.toLinear(lightness, a, b);
        for (float channel : linear) {
            // The epsilon lets small rounding errors at the gamut edge count as in gamut.
            if (channel < -GAMUT_EPSILON || channel > 1.0F + GAMUT_EPSILON) {
                return false;
            }
        }
        return true;
    }
}
