package pribevo.ots.core.mesh;

import org.joml.Vector3f;

/**
 * Axis-aligned bounds of a model in its source coordinates; an empty model has zero bounds at the origin.
 */
public record MeshBounds(Vector3f min, Vector3f max) {

    /** The bounds of every vertex of every primitive. */
    public static MeshBounds of(final OtsMesh mesh) {
        // Starting at +inf and -inf lets the first vertex set both min and max.
        final MeshBounds bounds = new MeshBounds(new Vector3f(Float.POSITIVE_INFINITY),
                new Vector3f(Float.NEGATIVE_INFINITY));
        for (final ColouredPrimitive primitive : mesh.colouredPrimitives()) {
            bounds.include(primitive.positions());
        }
        for (final TexturedPrimitive primitive : mesh.texturedPrimitives()) {
            bounds.include(primitive.positions());
        }
        // With no vertex at all, min is still above max.
        return bounds.min.x > bounds.max.x ? new MeshBounds(new Vector3f(), new Vector3f()) : bounds;
    }

    /** The eight corners. */
    public Vector3f[] corners() {
        final Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks x, bit 1 picks y and bit 2 picks z. Corner 5 (binary 101) is (max.x,
            // min.y, max.z).
            corners[i] = new Vector3f((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
                    (i & 4) == 0 ? min.z : max.z);
        }
        return corners;
    }

    private void include(final float[] xyz) {
        // Steps in whole xyz triples; a trailing one or two floats are ignored.
        for (int i = 0; i + 2 < xyz.length; i += 3) {
            // Mutates this record's own vectors in place, so it is only called on the fresh bounds
            // built in of.
            min.min(new Vector3f(xyz[i], xyz[i + 1], xyz[i + 2]));
            max.max(new Vector3f(xyz[i], xyz[i + 1], xyz[i + 2]));
        }
    }
}
