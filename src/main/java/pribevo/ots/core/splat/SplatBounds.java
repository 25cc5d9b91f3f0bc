package pribevo.ots.core.splat;

import java.util.Arrays;

import org.joml.Vector3f;

/**
 * The per-axis range of splat positions with a fraction trimmed from each end, so stray floaters neither stretch the
 * model's size nor get voxelised. Bounds are inclusive; an empty cloud has zero bounds.
 */
public record SplatBounds(Vector3f min, Vector3f max) {

    /** @param trim fraction of splats dropped at each end of every axis; 0 keeps the full range */
    public static SplatBounds compute(final SplatCloud cloud, final float trim) {
        final int n = cloud.count();
        if (n == 0) {
            return new SplatBounds(new Vector3f(), new Vector3f());
        }
        // drop is capped at (n-1)/2 so lo never passes hi. With n = 5 and trim 0.9, drop is 2 and
        // both ends are the median.
        final int drop = Math.min((int) (trim * n), (n - 1) / 2);
        final float[] lo = new float[3];
        final float[] hi = new float[3];
        // Each axis is trimmed on its own, so the corners need not be any kept splat's position.
        final float[] axis = new float[n];
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < n; i++) {
                axis[i] = cloud.positions()[i * 3 + a];
            }
            Arrays.sort(axis);
            lo[a] = axis[drop];
            hi[a] = axis[n - 1 - drop];
        }
        return new SplatBounds(new Vector3f(lo[0], lo[1], lo[2]), new Vector3f(hi[0], hi[1], hi[2]));
    }

    public boolean contains(final float x, final float y, final float z) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }
}
