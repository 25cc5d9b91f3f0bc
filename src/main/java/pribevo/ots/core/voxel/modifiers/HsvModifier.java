package pribevo.ots.core.voxel.modifiers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorOklch;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Shifts hue by degrees and scales saturation and value by percentages, on linear-light channels.
 */
public record HsvModifier(int hue, int saturation, int value) implements VoxelModifier {
    public static HsvModifier defaults() {
        // No shift and 100% of both scales: the identity.
        return new HsvModifier(0, 100, 100);
    }

    public void apply(VoxelMesh mesh) {
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            int pc = VoxelMesh.getVoxelPackedColour(entry.getLongValue());
            // Hue, saturation and value are taken from linear-light channels, so they differ from
            // HSV on gamma-encoded sRGB.
            float r = ColorLinear.red(pc);
            float g = ColorLinear.green(pc);
            float b = ColorLinear.blue(pc);
            float max = Math.max(r, Math.max(g, b));
            float delta = max - Math.min(r, Math.min(g, b));

            // Hue in degrees from the channel that is largest; a grey has no hue and keeps 0. The
            // red sector can go negative here; the wrap below brings it into [0, 360).
            float h = 0.0f;
            if (delta > 0.0f) {
                // On equal maxima red is checked first, then green, so the sector chosen is fixed.
                if (max == r) {
                    // Example: r 1, g 0, b 0.5 give delta 1 and h = -30, which the wrap turns into
                    // 330.
                    h = 60.0f * ((g - b) / delta);
                } else if (max == g) {
                    h = 60.0f * ((b - r) / delta + 2.0f);
                } else {
                    h = 60.0f * ((r - g) / delta + 4.0f);
                }
            }
            float s = max > 0.0f ? delta / max : 0.0f;

            h = ColorOklch.wrapDegrees(h + hue);
            // Scales above 100 saturate at 1 rather than overflowing the channel range.
            s = Math.clamp(s * saturation / 100.0f, 0.0f, 1.0f);
            float v = Math.clamp(max * value / 100.0f, 0.0f, 1.0f);
            // Writing in place only replaces values, which the entry-set iteration allows.
            mesh.setVoxelColour(entry.getLongKey(), fromHsv(h, s, v));
        }
    }

    /** Converts hue in [0, 360), saturation and value in [0, 1] back to packed sRGB. */
    private static int fromHsv(float h, float s, float v) {
        // A grey has chroma 0, so every case gives m = v on all three channels.
        float chroma = v * s;
        float sector = h / 60.0f;
        // Example: h 90 is sector 1.5, so x = chroma * (1 - |1.5 - 1|) = chroma / 2.
        float x = chroma * (1.0f - Math.abs(sector % 2.0f - 1.0f));
        float m = v - chroma;
        // A hue that wraps to exactly 360 falls in sector 6, which the default case treats as red.
        return switch ((int) sector) {
            case 0 -> ColorLinear.pack(chroma + m, x + m, m);
            case 1 -> ColorLinear.pack(x + m, chroma + m, m);
            case 2 -> ColorLinear.pack(m, chroma + m, x + m);
            case 3 -> ColorLinear.pack(m, x + m, chroma + m);
            case 4 -> ColorLinear.pack(x + m, m, chroma + m);
            default -> ColorLinear.pack(chroma + m, m, x + m);
        };
    }
}
