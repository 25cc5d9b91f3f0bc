package pribevo.ots.core.common;

/**
 * Packing and unpacking of colours as integer {@code 0xRRGGBB} values.
 */
public final class ColorRgb {

    /** Opaque black. */
    public static final int BLACK = 0x000000;

    private ColorRgb() {
    }

    /**
     * Packs integer channels (each taken as the low 8 bits) into a {@code 0xRRGGBB} value.
     */
    public static int pack(int r, int g, int b) {
        // Only the low 8 bits of each channel are kept, so 256 packs as 0, not 255.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Packs float channels in the {@code [0,1]} range, clamping and scaling to {@code [0,255]}.
     */
    public static int packFloat01(float r, float g, float b) {
        return pack(clampToByte(r * 255.0F), clampToByte(g * 255.0F), clampToByte(b * 255.0F));
    }

    /**
     * Packs float channels already in the {@code [0,255]} range (e.g. sRGB-encoded gamma color), clamping only.
     */
    public static int packFloat255(float r, float g, float b) {
        return pack(clampToByte(r), clampToByte(g), clampToByte(b));
    }

    public static int red(int color) {
        // Arithmetic shift is harmless because the mask drops any sign bits from a set top byte.
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    private static int clampToByte(float channel) {
        if (Float.isNaN(channel)) {
            return 0;
        }
        // The cast truncates toward zero, so 254.9 becomes 254; clamping first keeps the cast in
        // 0..255.
        return (int) Math.clamp(channel, 0.0F, 255.0F);
    }
}
