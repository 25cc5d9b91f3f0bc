package pribevo.ots.client.ui.generating;

/**
 * The palette the whole indicator draws from: a cyan/green/yellow family at
 * two brightnesses, plus neutrals for the track and text.
 */
public final class IndicatorPalette {
    public static final int CYAN = 0xFF31AEC5;
    public static final int GREEN = 0xFF1F9D7A;
    public static final int YELLOW = 0xFFC5BF3D;
    public static final int CYAN_LIGHT = 0xFF8FDCE9;
    public static final int GREEN_LIGHT = 0xFF6BD3B0;
    public static final int YELLOW_LIGHT = 0xFFE4E08A;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int LIGHT = 0xFFE8E8E8;
    public static final int MID = 0xFFA0A0A0;
    public static final int DIM = 0xFF7A7A7A;
    public static final int FAINT = 0xFF4E4E4E;
    public static final int TRACK = 0xFF2A2A2A;
    public static final int SHADOW = 0xFF000000;

    /** Looping spectrum through the cyan/green/yellow family. */
    private static final int[] SPECTRUM = {CYAN, GREEN, YELLOW};

    /** Heat gradient: white core, then light yellow, yellow, light green, green and cyan. */
    private static final int[] HEAT = {WHITE, YELLOW_LIGHT, YELLOW, GREEN_LIGHT, GREEN, CYAN};

    private IndicatorPalette() {
    }

    public static int spectrum(float t) {
        // The spectrum loops: t and t + 1 give the same colour, and yellow blends back to cyan.
        float scaled = IndicatorAnim.fract(t) * SPECTRUM.length;
        int index = IndicatorAnim.index(SPECTRUM.length, t);
        // The wrap with % makes the last stop blend into the first, so no seam shows at t = 1.
        return IndicatorAnim.mix(SPECTRUM[index], SPECTRUM[(index + 1) % SPECTRUM.length], scaled - index);
    }

    public static int heat(float t) {
        return IndicatorAnim.gradient(HEAT, t);
    }
}
