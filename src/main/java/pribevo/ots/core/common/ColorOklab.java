package pribevo.ots.core.common;

/**
 * Oklab perceptual colour space. All maths runs on <em>linear</em> RGB - convert sRGB bytes via
 * {@link ColorLinear} first ({@link #fromSrgb}). Oklab channel ranges: L in [0,1], a/b in roughly [-0.5, 0.5].
 * Pure Java, no Minecraft dependencies.
 */
public final class ColorOklab {

    /** Approximate maximum pairwise Oklab distance. */
    public static final float MAX_DISTANCE = 1.0F;

    private ColorOklab() {
    }

    public static float[] fromSrgb(int packedRgb) {
        return fromLinear(ColorLinear.red(packedRgb), ColorLinear.green(packedRgb), ColorLinear.blue(packedRgb));
    }

    public static float[] fromLinear(float r, float g, float b) {
        // Each row sums to about 1, so linear white (1,1,1) gives l=m=s=1 and Oklab (1,0,0).
        float l = (float) Math.cbrt(0.41222146F * r + 0.53633255F * g + 0.051445995F * b);
        float m = (float) Math.cbrt(0.2119035F * r + 0.6806995F * g + 0.10739696F * b);
        float s = (float) Math.cbrt(0.08830246F * r + 0.28171885F * g + 0.6299787F * b);
        // cbrt accepts negative input, so out-of-range linear values still give a finite result.
        return new float[] {
                0.21045426F * l + 0.7936178F * m - 0.004072047F * s,
                1.9779985F * l - 2.4285922F * m + 0.4505937F * s,
                0.025904037F * l + 0.78277177F * m - 0.80867577F * s
        };
    }

    public static int toSrgb(float l, float a, float b) {
        float[] lin = toLinear(l, a, b);
        return ColorLinear.pack(lin[0], lin[1], lin[2]);
    }

    public static float[] toLinear(float l, float a, float b) {
        // Inverse of the second matrix in fromLinear; cubing below undoes the cube roots.
        float l_ = l + 0.39633778F * a + 0.21580376F * b;
        float m_ = l - 0.105561346F * a - 0.06385417F * b;
        float s_ = l - 0.08948418F * a - 1.2914855F * b;
        // Cubing keeps sign, so out-of-gamut Oklab yields negative or above-1 linear channels
        // rather than NaN.
        float cl = l_ * l_ * l_;
        float cm = m_ * m_ * m_;
        float cs = s_ * s_ * s_;
        // Results are not clamped here; ColorLinear.pack clamps when encoding, and ColorOklch uses
        // the raw values for its gamut test.
        return new float[] {
                +4.0767417F * cl - 3.3077116F * cm + 0.23096994F * cs,
                -1.268438F * cl + 2.6097574F * cm - 0.34131938F * cs,
                -0.0041960864F * cl - 0.7034186F * cm + 1.7076147F * cs
        };
    }

    /**
     * Both arrays need at least three entries (L, a, b); extra entries are ignored.
     */
    public static float distanceSquared(float[] p, float[] q) {
        float dl = p[0] - q[0];
        float da = p[1] - q[1];
        float db = p[2] - q[2];
        return dl * dl + da * da + db * db;
    }

    /** Squared Oklab distance between two packed sRGB colours. */
    public static float distanceSquaredSrgb(int rgbA, int rgbB) {
        return distanceSquared(fromSrgb(rgbA), fromSrgb(rgbB));
    }

    /** Oklab L lightness of a linear-RGB colour, in [0,1]. */
    public static float lightnessOfLinear(float r, float g, float b) {
        return fromLinear(r, g, b)[0];
    }
}
