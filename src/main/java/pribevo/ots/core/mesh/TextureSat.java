package pribevo.ots.core.mesh;

import pribevo.ots.core.common.ColorLinear;

/**
 * A summed-area table of one texture in linear light, giving the mean colour of any texel rectangle in constant
 * time.
 */
public final class TextureSat {

    private final MeshTexture texture;
    // (width + 1) * (height + 1) prefix sums per channel; row and column 0 stay zero.
    private final double[] sums;

    public TextureSat(final MeshTexture texture) {
        this.texture = texture;
        final int w = texture.width;
        final int h = texture.height;
        // An extra zero row and column let every rectangle use the same four-corner formula
        // without edge checks.
        sums = new double[(w + 1) * (h + 1) * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = texture.texel(x, y);
                final float[] linear = {ColorLinear.red(c), ColorLinear.green(c), ColorLinear.blue(c)};
                for (int ch = 0; ch < 3; ch++) {
                    // Cell (x+1, y+1) holds the sum of texels 0..x by 0..y.
                    sums[at(x + 1, y + 1, ch)] = linear[ch] + sums[at(x, y + 1, ch)] + sums[at(x + 1, y, ch)]
                            - sums[at(x, y, ch)];
                }
            }
        }
    }

    /** The mean packed sRGB colour over u +- halfDu by v +- halfDv, at least one texel, wrapped or clamped. */
    public int sampleArea(final float u, final float v, final float halfDu, final float halfDv) {
        if (texture.width == 0 || texture.height == 0) {
            return 0xFFFFFF;
        }
        final int[] xs = segments(u, halfDu, texture.width, texture.wrapS);
        final int[] ys = segments(v, halfDv, texture.height, texture.wrapT);
        final double[] total = new double[3];
        long count = 0;
        // A window crossing a repeat edge splits into two ranges per axis, so up to four rectangles.
        for (int i = 0; i < xs.length; i += 2) {
            for (int j = 0; j < ys.length; j += 2) {
                for (int ch = 0; ch < 3; ch++) {
                    // Inclusion-exclusion over the half-open ranges [from, to) on each axis.
                    total[ch] += sums[at(xs[i + 1], ys[j + 1], ch)] - sums[at(xs[i], ys[j + 1], ch)]
                            - sums[at(xs[i + 1], ys[j], ch)] + sums[at(xs[i], ys[j], ch)];
                }
                // Never adds zero overall, because every range from segments spans at least one
                // texel, so the divide below is safe.
                count += (long) (xs[i + 1] - xs[i]) * (ys[j + 1] - ys[j]);
            }
        }
        // The mean is taken in linear light, like the bilinear path, then packed back to sRGB.
        return ColorLinear.pack((float) (total[0] / count), (float) (total[1] / count), (float) (total[2] / count));
    }

    /** The window's texel ranges on one axis, as half-open {from, to} pairs inside 0..size. */
    private static int[] segments(final float centre, final float half, final int size, final TextureWrapping wrap) {
        final int from = (int) Math.floor((centre - half) * size);
        // Keeps at least one texel even when half is zero.
        final int to = Math.max(from + 1, (int) Math.ceil((centre + half) * size));
        if (wrap == TextureWrapping.CLAMP) {
            final int a = Math.clamp(from, 0, size - 1);
            // The clamp keeps a non-empty range inside the texture even when the window lies
            // wholly outside it.
            return new int[]{a, Math.clamp(to, a + 1, size)};
        }
        // A window as wide as the texture covers each texel once; splitting it would count wrapped
        // texels twice.
        if (to - from >= size) {
            return new int[]{0, size};
        }
        final int a = Math.floorMod(from, size);
        final int b = a + (to - from);
        // Example: size 8, from -2 and to 3 give a = 6 and b = 11, split into [6,8) and [0,3).
        return b <= size ? new int[]{a, b} : new int[]{a, size, 0, b - size};
    }

    private int at(final int x, final int y, final int channel) {
        return (y * (texture.width + 1) + x) * 3 + channel;
    }
}
