package pribevo.ots.core.mask;

/**
 * A closed 2D outline in normalised device coordinates, stored as flat x,y pairs. A freehand stroke may cross
 * itself, so containment uses the even-odd rule.
 */
public final class MaskPolygon {

    private final float[] points;

    private MaskPolygon(final float[] points) {
        this.points = points;
    }

    /** Copies the x,y pairs; a trailing odd value is dropped rather than rejected, so a bad file loads. */
    public static MaskPolygon of(final float[] xy) {
        // & ~1 rounds the length down to even: 7 values keep 6, which is three vertices.
        final float[] points = new float[xy.length & ~1];
        System.arraycopy(xy, 0, points, 0, points.length);
        return new MaskPolygon(points);
    }

    /** The flat x,y pairs; callers must not modify them. */
    public float[] points() {
        return points;
    }

    public int vertexCount() {
        return points.length / 2;
    }

    public float x(final int vertex) {
        return points[vertex * 2];
    }

    public float y(final int vertex) {
        return points[vertex * 2 + 1];
    }

    /** Twice the signed (shoelace) area; positive when the outline runs counter-clockwise. */
    public float doubleSignedArea() {
        float area = 0f;
        final int n = vertexCount();
        for (int i = 0; i < n; i++) {
            // The last vertex wraps back to the first, closing the outline. Fewer than three
            // vertices always give 0.
            final int j = (i + 1) % n;
            area += x(i) * y(j) - x(j) * y(i);
        }
        return area;
    }

    /** Even-odd test: a horizontal ray from (px, py) crosses the outline an odd number of times. */
    public boolean contains(final float px, final float py) {
        boolean inside = false;
        final int n = vertexCount();
        // j trails i, so each edge (j, i) is visited once, including the closing edge from the
        // last vertex to the first.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // The first test keeps only edges that straddle py. That also excludes horizontal
            // edges, so the division never divides by zero.
            if ((y(i) > py) != (y(j) > py) && px < x(j) + (py - y(j)) * (x(i) - x(j)) / (y(i) - y(j))) {
                inside = !inside;
            }
        }
        return inside;
    }
}
