package pribevo.ots.core.thumbnail;

import java.util.Arrays;

import pribevo.ots.core.common.VoxelKey;

/**
 * Draws an isometric thumbnail of a set of grid cells.
 *
 * <p>
 * The renderer is a flat-shaded painter's algorithm. Cells are drawn back to front, each
 * as its three visible faces.
 *
 * <p>
 * The image is rendered at {@value #SUPERSAMPLE}x its nominal size and averaged down, so
 * silhouettes are anti-aliased. Face colour arrives through {@link CellColours}; the
 * renderer never knows whether it is drawing a block or a voxel, which keeps both
 * projected identically.
 */
public final class IsometricThumbnail {

    /** Render at this multiple of the requested size, then average down for anti-aliasing. */
    private static final int SUPERSAMPLE = 3;

    /** Transparent margin, in output pixels, kept clear around the projected bounding box. */
    private static final int MARGIN = 2;

    /**
     * Screen x of a point is cos 30° times (x - z); screen y is half of (x + z) minus y.
     */
    private static final float COS_30 = (float) (Math.sqrt(3.0) / 2.0);

    /** Offsets the depth key past any cell's coordinate sum, so it always sorts positive. */
    private static final long DEPTH_OFFSET = 98301L;

    private IsometricThumbnail() {
    }

    /** Supplies a face's base colour before shading. */
    public interface CellColours {
        int baseColour(long cellKey, ThumbnailFace face);
    }

    /**
     * Renders {@code cellKeys} into an icon {@code size} pixels square.
     *
     * @param cellKeys packed {@link pribevo.ots.core.common.VoxelKey} coordinates
     * @param size     icon edge length in pixels
     */
    public static ThumbnailImage render(long[] cellKeys, CellColours colours, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("A thumbnail must have a positive size.");
        }
        // With no cells there are no extremes to fit, and Projection.fitting would work from MAX
        // and MIN sentinels.
        if (cellKeys.length == 0) {
            return ThumbnailImage.blank(size);
        }
        // For example, a 32 pixel icon is drawn on a 96 by 96 canvas and then averaged back to 32.
        int canvas = size * SUPERSAMPLE;
        int[] pixels = new int[canvas * canvas];
        Projection projection = Projection.fitting(cellKeys, canvas);

        float[] x = new float[4];
        float[] y = new float[4];
        // Painter's order: later cells overwrite earlier ones, so nearer faces end up on top.
        for (long cellKey : depthOrder(cellKeys)) {
            float x0 = VoxelKey.unpackX(cellKey);
            float y0 = VoxelKey.unpackY(cellKey);
            float z0 = VoxelKey.unpackZ(cellKey);

            // TOP at y0 + 1, EAST at x = x0 + 1, SOUTH at z = z0 + 1.
            corners(projection, x, y, x0, y0 + 1, z0, x0 + 1, y0 + 1, z0, x0 + 1, y0 + 1, z0 + 1, x0, y0 + 1, z0 + 1);
            // Each face is made opaque here, so downsample can tell covered samples (alpha 0xFF)
            // from background (alpha 0).
            fillQuad(pixels, canvas, x, y, opaque(colours.baseColour(cellKey, ThumbnailFace.TOP), ThumbnailFace.TOP));

            corners(projection, x, y, x0 + 1, y0 + 1, z0, x0 + 1, y0 + 1, z0 + 1, x0 + 1, y0, z0 + 1, x0 + 1, y0, z0);
            fillQuad(pixels, canvas, x, y, opaque(colours.baseColour(cellKey, ThumbnailFace.EAST), ThumbnailFace.EAST));

            corners(projection, x, y, x0, y0 + 1, z0 + 1, x0 + 1, y0 + 1, z0 + 1, x0 + 1, y0, z0 + 1, x0, y0, z0 + 1);
            fillQuad(pixels, canvas, x, y, opaque(colours.baseColour(cellKey, ThumbnailFace.SOUTH), ThumbnailFace.SOUTH));
        }
        return new ThumbnailImage(size, downsample(pixels, canvas, size));
    }

    private static int opaque(int baseColour, ThumbnailFace face) {
        return 0xFF000000 | face.shade(baseColour & 0xFFFFFF);
    }

    /**
     * Projects the four corners of one unit face, in order around the face, so the quad is
     * a convex four-gon that {@link #fillQuad} can scan directly.
     */
    private static void corners(Projection projection, float[] x, float[] y,
                                float ax, float ay, float az, float bx, float by, float bz,
                                float cx, float cy, float cz, float dx, float dy, float dz) {
        x[0] = projection.screenX(ax, az);
        y[0] = projection.screenY(ax, ay, az);
        x[1] = projection.screenX(bx, bz);
        y[1] = projection.screenY(bx, by, bz);
        x[2] = projection.screenX(cx, cz);
        y[2] = projection.screenY(cx, cy, cz);
        x[3] = projection.screenX(dx, dz);
        y[3] = projection.screenY(dx, dy, dz);
    }

    /**
     * Fills a convex four-gon, choosing pixels by centre coverage.
     *
     * <p>
     * A quad too thin to cover any pixel centre still sets the pixel nearest its centroid.
     */
    private static void fillQuad(int[] pixels, int canvas, float[] x, float[] y, int argb) {
        float top = Math.min(Math.min(y[0], y[1]), Math.min(y[2], y[3]));
        float bottom = Math.max(Math.max(y[0], y[1]), Math.max(y[2], y[3]));
        // Rows are taken by pixel centre (row + 0.5), so a row is filled only when its centre lies
        // inside the quad's vertical span.
        int firstRow = Math.max(0, (int) Math.ceil(top - 0.5f));
        int lastRow = Math.min(canvas - 1, (int) Math.floor(bottom - 0.5f));

        boolean drewAny = false;
        for (int row = firstRow; row <= lastRow; row++) {
            float scanY = row + 0.5f;
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            for (int edge = 0; edge < 4; edge++) {
                int next = (edge + 1) & 3;
                // This half-open test counts a vertex on the scanline once, and skips horizontal
                // edges, whose dy would be zero.
                if ((y[edge] <= scanY) != (y[next] <= scanY)) {
                    float t = (scanY - y[edge]) / (y[next] - y[edge]);
                    float crossing = x[edge] + t * (x[next] - x[edge]);
                    minX = Math.min(minX, crossing);
                    maxX = Math.max(maxX, crossing);
                }
            }
            // No edge crossed this scanline, so it has no span to fill.
            if (minX > maxX) {
                continue;
            }
            int firstColumn = Math.max(0, (int) Math.ceil(minX - 0.5f));
            int lastColumn = Math.min(canvas - 1, (int) Math.floor(maxX - 0.5f));
            for (int column = firstColumn; column <= lastColumn; column++) {
                pixels[row * canvas + column] = argb;
                drewAny = true;
            }
        }
        if (!drewAny) {
            // A face too thin to own a pixel centre keeps its single nearest pixel, so it
            // does not vanish from the image.
            int column = Math.round((x[0] + x[1] + x[2] + x[3]) * 0.25f - 0.5f);
            int row = Math.round((y[0] + y[1] + y[2] + y[3]) * 0.25f - 0.5f);
            if (column >= 0 && column < canvas && row >= 0 && row < canvas) {
                pixels[row * canvas + column] = argb;
            }
        }
    }

    /**
     * Orders cells back to front: primarily by coordinate sum (depth along the view axis
     * is monotonic in x + y + z in this projection), tie-broken by input position so the
     * order is stable. Returns the cell keys in that order.
     */
    private static long[] depthOrder(long[] cellKeys) {
        long[] order = new long[cellKeys.length];
        for (int i = 0; i < cellKeys.length; i++) {
            long cellKey = cellKeys[i];
            // Cells nearer the viewer have a larger x + y + z, so sorting by ascending sum draws
            // back to front.
            long depth = VoxelKey.unpackX(cellKey) + VoxelKey.unpackY(cellKey)
                    + VoxelKey.unpackZ(cellKey) + DEPTH_OFFSET;
            // Depth goes in the high 32 bits and the input index in the low 32, so one long sort
            // orders by depth and then by input position. The offset keeps depth positive so the
            // sort stays signed-safe.
            order[i] = (depth << 32) | i;
        }
        Arrays.sort(order);

        long[] sorted = new long[cellKeys.length];
        for (int i = 0; i < order.length; i++) {
            // The low 32 bits recover the input index.
            sorted[i] = cellKeys[(int) (order[i] & 0xFFFFFFFFL)];
        }
        return sorted;
    }

    /**
     * Averages each {@code SUPERSAMPLE × SUPERSAMPLE} block of the oversized canvas down to
     * one pixel, weighting colour by alpha so the transparent background does not dim the
     * blend along edges (which would read as a dark outline). Full coverage still
     * renormalises to 0xFF exactly.
     */
    private static int[] downsample(int[] pixels, int canvas, int size) {
        int[] out = new int[size * size];
        int samples = SUPERSAMPLE * SUPERSAMPLE;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int alphaSum = 0;
                int redSum = 0;
                int greenSum = 0;
                int blueSum = 0;
                for (int sy = 0; sy < SUPERSAMPLE; sy++) {
                    int base = (row * SUPERSAMPLE + sy) * canvas + column * SUPERSAMPLE;
                    for (int sx = 0; sx < SUPERSAMPLE; sx++) {
                        int argb = pixels[base + sx];
                        int a = argb >>> 24;
                        alphaSum += a;
                        redSum += ((argb >> 16) & 0xFF) * a;
                        greenSum += ((argb >> 8) & 0xFF) * a;
                        blueSum += (argb & 0xFF) * a;
                    }
                }
                // A block with no coverage stays 0, which is fully transparent.
                if (alphaSum != 0) {
                    // Colour sums are weighted by alpha, so dividing by alphaSum gives the mean of
                    // only the covered samples. With 9 samples and 3 covered, alpha is 3*255/9 =
                    // 85 and the colour keeps full strength.
                    out[row * size + column] = (alphaSum / samples) << 24
                            | (redSum / alphaSum) << 16
                            | (greenSum / alphaSum) << 8
                            | (blueSum / alphaSum);
                }
            }
        }
        return out;
    }

    /**
     * Maps cell coordinates to fitted canvas pixels.
     *
     * <p>
     * An axonometric view of a cell set occupies a bounding rectangle computable in closed
     * form from the set's extremes, so no render-then-measure pass is needed.
     */
    private record Projection(float scale, float offsetX, float offsetY) {

        static Projection fitting(long[] cellKeys, int canvas) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (long cellKey : cellKeys) {
                int cx = VoxelKey.unpackX(cellKey);
                int cy = VoxelKey.unpackY(cellKey);
                int cz = VoxelKey.unpackZ(cellKey);
                minX = Math.min(minX, cx);
                minY = Math.min(minY, cy);
                minZ = Math.min(minZ, cz);
                maxX = Math.max(maxX, cx);
                maxY = Math.max(maxY, cy);
                maxZ = Math.max(maxZ, cz);
            }

            // Screen extremes of the set's bounding box, one axis pair at a time.
            float minScreenX = COS_30 * (minX - (maxZ + 1));
            float maxScreenX = COS_30 * (maxX + 1 - minZ);
            // The top of the image is the highest y + 1 edge at the least x and z; the bottom is
            // the least y at the greatest x + 1 and z + 1.
            float minScreenY = 0.5f * (minX + minZ) - (maxY + 1);
            float maxScreenY = 0.5f * (maxX + 1 + (maxZ + 1)) - minY;
            float width = maxScreenX - minScreenX;
            float height = maxScreenY - minScreenY;

            // The margin is given in output pixels, so it is scaled by SUPERSAMPLE on the canvas.
            // The floor of 1 keeps the scale positive on tiny canvases.
            float availableEdge = Math.max(1f, canvas - 2f * MARGIN * SUPERSAMPLE);
            // The larger extent sets one uniform scale, so the aspect ratio is kept and the box
            // fits the available edge.
            float scale = availableEdge / Math.max(width, height);

            // Centre the projected box in both axes.
            float offsetX = (canvas - scale * width) / 2f - scale * minScreenX;
            float offsetY = (canvas - scale * height) / 2f - scale * minScreenY;
            return new Projection(scale, offsetX, offsetY);
        }

        float screenX(float x, float z) {
            return scale * (COS_30 * (x - z)) + offsetX;
        }

        float screenY(float x, float y, float z) {
            return scale * (0.5f * (x + z) - y) + offsetY;
        }
    }
}
