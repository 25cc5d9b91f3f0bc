package pribevo.ots.core.mask;

import java.util.List;

/**
 * Applies an ordered mask stack to source-space geometry. Disabled masks are skipped. When the first enabled mask
 * adds, the selection starts empty, otherwise it starts as the whole model; then each ADD includes what it covers and
 * each SUBTRACT excludes it. Read-only, so chunks may call it in parallel.
 */
public final class SourceMasks {

    private SourceMasks() {
    }

    /** Whether any mask is enabled. */
    public static boolean isActive(final List<SourceMask> masks) {
        for (final SourceMask mask : masks) {
            if (mask.enabled()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the source-space point survives the stack. */
    public static boolean includes(final List<SourceMask> masks, final float x, final float y, final float z) {
        // Stays null until the first enabled mask, so the starting state depends on that mask's
        // op.
        Boolean in = null;
        for (final SourceMask mask : masks) {
            if (!mask.enabled()) {
                continue;
            }
            if (in == null) {
                in = mask.op() != MaskOp.ADD;
            }
            in = mask.op() == MaskOp.ADD ? in || mask.contains(x, y, z) : in && !mask.contains(x, y, z);
        }
        // With no enabled mask at all, every point is kept.
        return in == null || in;
    }

    /**
     * Whether a triangle of flat source-space positions survives: it is tested at its centroid, so a triangle is kept
     * or dropped whole.
     */
    public static boolean includesTriangle(final List<SourceMask> masks, final float[] positions, final int i0,
            final int i1, final int i2) {
        // Positions are flat xyz triples, so vertex i starts at index i * 3.
        return includes(masks,
                (positions[i0 * 3] + positions[i1 * 3] + positions[i2 * 3]) / 3f,
                (positions[i0 * 3 + 1] + positions[i1 * 3 + 1] + positions[i2 * 3 + 1]) / 3f,
                (positions[i0 * 3 + 2] + positions[i1 * 3 + 2] + positions[i2 * 3 + 2]) / 3f);
    }
}
