package pribevo.ots.core.mask;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A drawn outline frozen with the camera it was drawn from: a point of the source model is inside when it projects
 * into the outline through {@code localToClip}, so the mask is a prism along that view. {@code localToClip} is never
 * modified.
 *
 * @param polygon     the outline in NDC
 * @param localToClip source-local to clip space at the time the mask was drawn
 * @param op          add or subtract
 * @param enabled     disabled masks are kept but ignored
 */
public record SourceMask(MaskPolygon polygon, Matrix4f localToClip, MaskOp op, boolean enabled) {

    /**
     * Records are immutable, so toggling builds a new mask that shares the same polygon and
     * matrix.
     */
    public SourceMask withEnabled(final boolean enabled) {
        return new SourceMask(polygon, localToClip, op, enabled);
    }

    /** Whether the source-space point projects inside the outline; points behind the camera are outside. */
    public boolean contains(final float x, final float y, final float z) {
        final Vector4f clip = localToClip.transform(new Vector4f(x, y, z, 1f));
        // Perspective divide to NDC. w <= 0 is at or behind the eye, where the divide would flip
        // or blow up the point.
        return clip.w > 0f && polygon.contains(clip.x / clip.w, clip.y / clip.w);
    }
}
