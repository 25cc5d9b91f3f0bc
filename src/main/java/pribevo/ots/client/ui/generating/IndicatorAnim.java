package pribevo.ots.client.ui.generating;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Shared animation maths and colour helpers. Everything here is a pure function
 * of the animation clock or of an integer hash, so the indicator is fully
 * deterministic (no {@code java.util.Random}) and stable across frames
 */
public final class IndicatorAnim {
    private IndicatorAnim() {
    }

    /** Normalised phase of {@code seconds} over each {@code period}. */
    public static float saw(float seconds, float period) {
        return fract(seconds / period);
    }

    /** Fractional part; {@code fract(-0.25f)} is {@code 0.75f}, so the saw wraps. */
    public static float fract(float value) {
        return value - Mth.floor(value);
    }

    public static float clamp01(float value) {
        return Mth.clamp(value, 0f, 1f);
    }

    /** Half-sine envelope over a 0..1 lifespan: 0 at birth and death, 1 at mid-life. */
    public static float arc(float t) {
        return Mth.sin(clamp01(t) * Mth.PI);
    }

    /**
     * Integer hash mixed to the 0..1 range. Same input -> same output; carries no
     * frame-to-frame state, so particle staggering and position jitter are both
     * deterministic.
     */
    public static float hash(int seed) {
        // The input is multiplied first so neighbouring seeds such as i and i + 1 land far apart.
        int h = seed * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        // The top 24 bits over 2^24 give a value in [0, 1), never 1, so callers can scale it into
        // an index.
        return (h >>> 8) / 16_777_216f;
    }

    /** Phase-selected index into a {@code length}-entry sequence, clamped in range. */
    public static int index(int length, float phase) {
        // The min guards float rounding that could reach length; an empty sequence gives -1.
        return Math.min(length - 1, (int) (fract(phase) * length));
    }

    /** ARGB colour with its alpha multiplied by {@code alpha}. */
    public static int fade(int argb, float alpha) {
        return ARGB.multiplyAlpha(argb, clamp01(alpha));
    }

    /** sRGB blend from {@code from} (t = 0) to {@code to} (t = 1). */
    public static int mix(int from, int to, float t) {
        return ARGB.srgbLerp(clamp01(t), from, to);
    }

    /** Multi-stop gradient across the full 0..1 range. */
    public static int gradient(int[] stops, float t) {
        float scaled = clamp01(t) * (stops.length - 1);
        // Needs at least two stops; at t = 1 the last pair is used with a blend of 1.
        int index = Math.min(stops.length - 2, (int) scaled);
        return mix(stops[index], stops[index + 1], scaled - index);
    }
}
