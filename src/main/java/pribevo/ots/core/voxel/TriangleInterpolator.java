package pribevo.ots.core.voxel;

import org.joml.Vector3f;

/**
 * Barycentric data for a triangle, set up once to interpolate per-vertex attributes at any
 * covered point without rederiving coordinates per sample.
 *
 * <p>
 * A point {@code p} decomposes as {@code p = a + v(b - a) + w(c - a)}; {@code v} and {@code w}
 * are the two non-trivial barycentric weights, and the third is {@code 1 - v - w}.
 */
final class TriangleInterpolator {
    private final Vector3f vGradient;
    private final float vConstant;
    private final Vector3f wGradient;
    private final float wConstant;

    private TriangleInterpolator(Vector3f vGradient, float vConstant, Vector3f wGradient, float wConstant) {
        this.vGradient = vGradient;
        this.vConstant = vConstant;
        this.wGradient = wGradient;
        this.wConstant = wConstant;
    }

    /**
     * Precomputes the barycentric gradients for {@code a}, {@code b}, {@code c}, or returns
     * {@code null} for a degenerate triangle.
     */
    static TriangleInterpolator create(Vector3f a, Vector3f b, Vector3f c) {
        // The weights come from the 2x2 Gram system of ab and ac, with a projected point in the
        // plane.
        Vector3f ab = Vec3Ops.sub(b, a);
        Vector3f ac = Vec3Ops.sub(c, a);
        float abDotAb = Vec3Ops.dot(ab, ab);
        float abDotAc = Vec3Ops.dot(ab, ac);
        float acDotAc = Vec3Ops.dot(ac, ac);
        float denominator = abDotAb * acDotAc - abDotAc * abDotAc;
        // A zero Gram determinant means ab and ac are parallel, or a vertex is repeated, so no
        // weights exist.
        if (denominator == 0f) {
            return null;
        }
        float inverse = 1f / denominator;

        float aDotAb = Vec3Ops.dot(a, ab);
        float aDotAc = Vec3Ops.dot(a, ac);

        // v and w are affine in p: v = p·vGradient + vConstant. The constant holds the -a terms,
        // so p = a gives v = w = 0.
        Vector3f vGradient = Vec3Ops.scale(Vec3Ops.sub(Vec3Ops.scale(ab, acDotAc), Vec3Ops.scale(ac, abDotAc)), inverse);
        float vConstant = (-acDotAc * aDotAb + abDotAc * aDotAc) * inverse;
        Vector3f wGradient = Vec3Ops.scale(Vec3Ops.sub(Vec3Ops.scale(ac, abDotAb), Vec3Ops.scale(ab, abDotAc)), inverse);
        float wConstant = (abDotAc * aDotAb - abDotAb * aDotAc) * inverse;
        return new TriangleInterpolator(vGradient, vConstant, wGradient, wConstant);
    }

    /** Barycentric weights of the sample {@code (x, y, z)}, ordered to match {@code a}, {@code b}, {@code c}. */
    Vector3f weightsAt(int x, int y, int z) {
        Vector3f p = new Vector3f(x, y, z);
        float v = Vec3Ops.dot(p, vGradient) + vConstant;
        float w = Vec3Ops.dot(p, wGradient) + wConstant;
        // Points outside the triangle, or off its plane, get weights below 0 or above 1. They are
        // returned unclamped.
        return new Vector3f(1f - v - w, v, w);
    }

    /**
     * Half the UV change across one unit cell, as {@code {dU, dV}}, from the given
     * per-vertex texture coordinates.
     */
    float[] uvHalfExtents(float u0, float v0, float u1, float v1, float u2, float v2) {
        // Texture coordinates vary linearly in v and w, so their spatial gradient is the sum of
        // the weight gradients scaled by the UV deltas from vertex 0.
        Vector3f dUdv = Vec3Ops.add(Vec3Ops.scale(vGradient, u1 - u0), Vec3Ops.scale(wGradient, u2 - u0));
        Vector3f dVdv = Vec3Ops.add(Vec3Ops.scale(vGradient, v1 - v0), Vec3Ops.scale(wGradient, v2 - v0));
        // Sum of the absolute per-axis gradients, halved.
        float dU = 0.5f * (Math.abs(dUdv.x) + Math.abs(dUdv.y) + Math.abs(dUdv.z));
        float dV = 0.5f * (Math.abs(dVdv.x) + Math.abs(dVdv.y) + Math.abs(dVdv.z));
        return new float[]{dU, dV};
    }
}
