package pribevo.ots.core.common;

/**
 * Pure-Java sRGB/linear colour maths. {@link #DECODE} maps a per-channel byte to linear light; {@link #encode}
 * re-applies the sRGB gamma and rounds back to a byte.
 *
 * <p>{@link #decodeByte} and the channel readers are bound to {@link #DECODE}.
 */
public final class ColorLinear {

    /**
     * Built once at class load; index is the sRGB byte 0..255 and the value is its linear light in
     * [0,1].
     */
    private static final float[] DECODE = buildDecodeTable();

    private ColorLinear() {
    }

    // --- packed sRGB -> linear (read-side; bound to DECODE) --------------------------------------------

    /** Linear red of a packed {@code 0xRRGGBB}. */
    public static float red(int packed) {
        return DECODE[ColorRgb.red(packed)];
    }

    /** Linear green of a packed {@code 0xRRGGBB}. */
    public static float green(int packed) {
        return DECODE[ColorRgb.green(packed)];
    }

    /** Linear blue of a packed {@code 0xRRGGBB}. */
    public static float blue(int packed) {
        return DECODE[ColorRgb.blue(packed)];
    }

    /** Decodes one channel byte (low 8 bits) to linear light. */
    public static float decodeByte(int channel) {
        // Masking keeps any int in 0..255, so e.g. -1 reads entry 255 instead of throwing.
        return DECODE[channel & 0xFF];
    }

    /**
     * sRGB-encodes linear-light channels into a packed {@code 0xRRGGBB}. Channels are clamped to {@code [0,1]}; NaN
     * becomes 0. All channels are encoded with the shared sRGB curve.
     */
    public static int pack(float r, float g, float b) {
        return ColorRgb.pack(encode(r), encode(g), encode(b));
    }

    /** Linearly interpolates between two packed sRGB colours in <i>linear</i> light, re-encoding to sRGB. */
    public static int lerp(int a, int b, float t) {
        // The endpoints return the inputs unchanged, skipping a decode/encode round trip; t
        // outside [0,1] is clamped this way too.
        if (t <= 0.0F) {
            return a;
        }
        if (t >= 1.0F) {
            return b;
        }
        return pack(
                red(a) + (red(b) - red(a)) * t, green(a) + (green(b) - green(a)) * t,
                blue(a) + (blue(b) - blue(a)) * t);
    }

    /**
     * Standard sRGB -> linear decode for a single 0..1 channel. Used to build the {@link #DECODE} table.
     */
    public static float decode(float c) {
        // Below the 0.04045 knee the curve is linear; e.g. 0.04 decodes to about 0.0031.
        return c <= 0.04045F ? (c / 12.92F) : (float) Math.pow((c + 0.055D) / 1.055D, 2.4D);
    }

    private static int encode(float c) {
        if (Float.isNaN(c)) {
            return 0;
        }
        float v = Math.clamp(c, 0.0F, 1.0F);
        // The knee 0.0031308 is where the linear and power segments meet, mirroring decode's
        // 0.04045.
        float s = (v <= 0.0031308F) ? (12.92F * v) : (float) (1.055D * Math.pow(v, 1.0D / 2.4D) - 0.055D);
        // Rounds to nearest, so decode then encode of any byte returns that byte.
        return Math.round(s * 255.0F);
    }

    private static float[] buildDecodeTable() {
        float[] table = new float[256];
        for (int i = 0; i < table.length; i++) {
            // Divides by 255 so entry 0 is 0 and entry 255 is 1.
            table[i] = decode(i / 255.0F);
        }
        return table;
    }
}
