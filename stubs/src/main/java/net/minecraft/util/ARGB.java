// Stand-in for Minecraft's ARGB: 0xAARRGGBB colour arithmetic.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int multiplyAlpha(int color, float factor) {
        return color(Math.round(alpha(color) * factor), red(color), green(color), blue(color));
    }

    /** Blends two colours in linear light, {@code t} 0 giving {@code from}. */
    public static int srgbLerp(float t, int from, int to) {
        return color(Math.round(alpha(from) + (alpha(to) - alpha(from)) * t),
                lerpChannel(t, red(from), red(to)), lerpChannel(t, green(from), green(to)), lerpChannel(t, blue(from), blue(to)));
    }

    private static int lerpChannel(float t, int from, int to) {
        double a = Math.pow(from / 255.0, 2.2);
        double b = Math.pow(to / 255.0, 2.2);
        return (int) Math.round(Math.pow(a + (b - a) * t, 1 / 2.2) * 255);
    }
}
