package pribevo.ots.core.common;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Maps source coordinates to voxel-grid coordinates: scale (blocks per source unit) first, then rotation, then
 * translation, so the linear part is {@code R * diag(scale)}.
 */
public final class OtsTransform {

    private final Vector3f translation;
    public final Quaternionf rotation;
    public final Vector3f scale;

    /** Stores copies, so later changes to the arguments do not move an ongoing voxelisation. */
    public OtsTransform(final Vector3f translation, final Quaternionf rotation, final Vector3f scale) {
        this.translation = new Vector3f(translation);
        this.rotation = new Quaternionf(rotation);
        this.scale = new Vector3f(scale);
    }

    /** Transforms {@code v} in place, {@code v = R * (scale * v) + translation}, and returns it. */
    public Vector3f applyTo(final Vector3f v) {
        // Order matters because scale comes before rotation, so a non-uniform scale stays along
        // the source axes. Example: with scale (2,1,1) and a 90° turn about z, (1,0,0) becomes
        // (2,0,0), then (0,2,0), then moves by the translation.
        return v.mul(scale).rotate(rotation).add(translation);
    }
}
