package pribevo.ots.core.mesh;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;

/**
 * A decoded texture: tightly packed RGBA bytes, rows top first, with its glTF filters and wrap modes.
 */
public final class MeshTexture {

    public final int width;
    public final int height;
    public final byte[] data;

    private final TextureSampling minFilter;
    private final TextureSampling magFilter;
    final TextureWrapping wrapS;
    final TextureWrapping wrapT;

    public MeshTexture(final int width, final int height, final byte[] data, final TextureSampling minFilter,
            final TextureSampling magFilter, final TextureWrapping wrapS, final TextureWrapping wrapT) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    /** Whether one voxel, spanning u +- halfDu and v +- halfDv, covers more than one texel along either axis. */
    public boolean isMinified(final float halfDu, final float halfDv) {
        // Footprint width in texels. Example: halfDu 1/64 on a 64-wide texture spans 2 texels, so
        // it counts as minified.
        return Math.max(2f * halfDu * width, 2f * halfDv * height) > 1f;
    }

    /** The min filter for a minified footprint, otherwise the mag filter. */
    public TextureSampling filterFor(final float halfDu, final float halfDv) {
        return isMinified(halfDu, halfDv) ? minFilter : magFilter;
    }

    /** The packed sRGB colour at (u, v); alpha is ignored and an empty texture reads white. */
    public int sample(final float u, final float v, final TextureSampling filter) {
        if (width == 0 || height == 0) {
            // A zero-sized texture returns white instead of indexing an empty array.
            return 0xFFFFFF;
        }
        if (filter == TextureSampling.NEAREST) {
            // floor rather than a cast, so a slightly negative u lands on texel -1 and wraps or
            // clamps, instead of truncating to 0.
            return texel((int) Math.floor(u * width), (int) Math.floor(v * height));
        }
        // Bilinear on texel centres: texel i's centre sits at (i + 0.5) / width. The blend runs in
        // linear light so an edge between two colours does not darken.
        final float x = u * width - 0.5f;
        final float y = v * height - 0.5f;
        final int x0 = (int) Math.floor(x);
        final int y0 = (int) Math.floor(y);
        final float fx = x - x0;
        final float fy = y - y0;
        // x0 + 1 and y0 + 1 may reach width or height, or x0 may be -1; texel() wraps or clamps
        // them.
        final int c00 = texel(x0, y0);
        final int c10 = texel(x0 + 1, y0);
        final int c01 = texel(x0, y0 + 1);
        final int c11 = texel(x0 + 1, y0 + 1);
        return ColorLinear.pack(
                bilinear(ColorLinear.red(c00), ColorLinear.red(c10), ColorLinear.red(c01), ColorLinear.red(c11), fx, fy),
                bilinear(ColorLinear.green(c00), ColorLinear.green(c10), ColorLinear.green(c01), ColorLinear.green(c11), fx, fy),
                bilinear(ColorLinear.blue(c00), ColorLinear.blue(c10), ColorLinear.blue(c01), ColorLinear.blue(c11), fx, fy));
    }

    /** The packed sRGB colour of texel (x, y) after wrapping. */
    int texel(final int x, final int y) {
        // Four bytes per texel, with alpha at +3 unread; a row is width texels long.
        final int i = 4 * (wrapT.wrap(y, height) * width + wrapS.wrap(x, width));
        return ColorRgb.pack(data[i], data[i + 1], data[i + 2]);
    }

    private static float bilinear(final float c00, final float c10, final float c01, final float c11,
            final float fx, final float fy) {
        final float top = c00 + (c10 - c00) * fx;
        final float bottom = c01 + (c11 - c01) * fx;
        return top + (bottom - top) * fy;
    }
}
