package pribevo.ots.client.gizmo;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Builds small 3D gizmo meshes (arrows, rings, cubes) from screen-constant local-space parameters. */
public final class GizmoGeometry {
    private GizmoGeometry() {}

    /**
     * Translate handle: a solid-sided arrow along the given axis direction (local positive space).
     * Built as a cone head + cylinder shaft + flat base cap so it visibly points away from the anchor.
     */
    public static List<GizmoTriangle> buildArrow(GizmoAxis axis) {
        // The arrow always starts at the anchor (forward 0) and ends at forward 1.0, the same
        // extent the translate picker tests with its cylinder length.
        final Vector3f dir = axis.direction;
        final Vector3f u = new Vector3f();
        final Vector3f v = new Vector3f();
        perpendicularBasis(dir, u, v);

        // Sizes are in gizmo-local units; the renderer multiplies them by the screen-constant
        // scale, so these stay fixed per camera distance.
        final int segments = GizmoConstants.ARROW_SEGMENTS;
        final float shaftRadius = GizmoConstants.ARROW_SHAFT_RADIUS;
        final float shaftLength = GizmoConstants.ARROW_SHAFT_LENGTH;
        final float headRadius = GizmoConstants.ARROW_HEAD_RADIUS;
        final float headLength = GizmoConstants.ARROW_HEAD_LENGTH;

        final List<GizmoTriangle> triangles = new ArrayList<>();
        // Apex sits at 0.75 + 0.25 = 1.0 along the axis, the tip of the arrow.
        final Vector3f apex = ringPoint(dir, u, v, 0.0f, 0.0f, shaftLength + headLength);
        final Vector3f headBaseCenter = ringPoint(dir, u, v, 0.0f, 0.0f, shaftLength);

        // Each segment spans 2π/12 = 30 degrees and adds four triangles: two for the shaft, one
        // for the cone, one for the base cap.
        for (int i = 0; i < segments; i++) {
            final float angle0 = (float) (2.0 * Math.PI * i / segments);
            final float angle1 = (float) (2.0 * Math.PI * (i + 1) / segments);

            // Shaft side wall (cylinder)
            final Vector3f shaftBottom0 = ringPoint(dir, u, v, shaftRadius, angle0, 0.0f);
            final Vector3f shaftBottom1 = ringPoint(dir, u, v, shaftRadius, angle1, 0.0f);
            final Vector3f shaftTop0 = ringPoint(dir, u, v, shaftRadius, angle0, shaftLength);
            final Vector3f shaftTop1 = ringPoint(dir, u, v, shaftRadius, angle1, shaftLength);
            triangles.add(new GizmoTriangle(shaftBottom0, shaftTop0, shaftTop1));
            triangles.add(new GizmoTriangle(shaftBottom0, shaftTop1, shaftBottom1));

            // Cone head side wall
            final Vector3f headBase0 = ringPoint(dir, u, v, headRadius, angle0, shaftLength);
            final Vector3f headBase1 = ringPoint(dir, u, v, headRadius, angle1, shaftLength);
            // The cone side and the base cap reuse the same rim points in opposite order, so their
            // windings face opposite ways.
            triangles.add(new GizmoTriangle(headBase0, apex, headBase1));

            // Flat base cap of the cone (faces back toward the anchor)
            triangles.add(new GizmoTriangle(headBaseCenter, headBase1, headBase0));
        }
        return triangles;
    }

    /**
     * Rotate handle: a flat quad-ring (annulus) lying in the plane perpendicular to the given axis,
     * centered on the anchor.
     */
    public static List<GizmoTriangle> buildRing(GizmoAxis axis) {
        final Vector3f dir = axis.direction;
        final Vector3f u = new Vector3f();
        final Vector3f v = new Vector3f();
        perpendicularBasis(dir, u, v);

        // Forty segments keep the ring visually round at its larger radius; each adds one quad
        // (two triangles).
        final int segments = GizmoConstants.RING_SEGMENTS;
        // The band is 0.05 wide around radius 1.1; picking accepts 1.1 ± 0.12, a wider target than
        // the drawn band.
        final float inner = 1.075f;
        final float outer = 1.125f;

        final List<GizmoTriangle> triangles = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            final float angle0 = (float) (2.0 * Math.PI * i / segments);
            final float angle1 = (float) (2.0 * Math.PI * (i + 1) / segments);

            final Vector3f inner0 = ringPoint(dir, u, v, inner, angle0, 0.0f);
            final Vector3f outer0 = ringPoint(dir, u, v, outer, angle0, 0.0f);
            final Vector3f inner1 = ringPoint(dir, u, v, inner, angle1, 0.0f);
            final Vector3f outer1 = ringPoint(dir, u, v, outer, angle1, 0.0f);
            triangles.add(new GizmoTriangle(inner0, outer0, outer1));
            triangles.add(new GizmoTriangle(inner0, outer1, inner1));
        }
        return triangles;
    }

    /**
     * Scale handle: an axis-aligned small cube at the given center.
     */
    public static List<GizmoTriangle> buildCube(Vector3f center, float halfExtent) {
        // The cube is axis-aligned in world axes regardless of the handle axis, matching the box
        // test used for picking.
        final float e = halfExtent;
        final Vector3f nnn = new Vector3f(center.x - e, center.y - e, center.z - e);
        final Vector3f nnp = new Vector3f(center.x - e, center.y - e, center.z + e);
        final Vector3f npn = new Vector3f(center.x - e, center.y + e, center.z - e);
        final Vector3f npp = new Vector3f(center.x - e, center.y + e, center.z + e);
        final Vector3f pnn = new Vector3f(center.x + e, center.y - e, center.z - e);
        final Vector3f pnp = new Vector3f(center.x + e, center.y - e, center.z + e);
        final Vector3f ppn = new Vector3f(center.x + e, center.y + e, center.z - e);
        final Vector3f ppp = new Vector3f(center.x + e, center.y + e, center.z + e);

        final List<GizmoTriangle> triangles = new ArrayList<>();
        // Each face is split by addQuad into (a,b,c) and (a,c,d), so the vertex order given here
        // sets the face winding.
        addQuad(triangles, nnn, pnn, ppn, npn); // -z
        addQuad(triangles, nnp, npp, ppp, pnp); // +z
        addQuad(triangles, nnn, npn, npp, nnp); // -x
        addQuad(triangles, pnn, pnp, ppp, ppn); // +x
        addQuad(triangles, nnn, nnp, pnp, pnn); // -y
        addQuad(triangles, npn, ppn, ppp, npp); // +y
        return triangles;
    }

    /* Computes two orthogonal unit vectors (u, v) both perpendicular to the given axis. */
    public static void perpendicularBasis(Vector3f axis, Vector3f uOut, Vector3f vOut) {
        // Near-vertical axes switch to X as the reference, since a cross product with a nearly
        // parallel Y would be close to zero.
        Vector3f reference = Math.abs(axis.y) < 0.99f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        axis.cross(reference, uOut);
        // Fallback when the cross product is degenerate, such as a zero-length axis, so normalize
        // does not divide by zero.
        if (uOut.lengthSquared() < 1e-8f) uOut.set(1, 0, 0);
        uOut.normalize();
        // Because the axis is crossed with the unit uOut, v is perpendicular to both only if the
        // axis itself is unit length.
        axis.cross(uOut, vOut).normalize();
    }

    /* Returns a point on a ring of the given radius centered at axis distance {@code forward} along the axis direction. */
    private static Vector3f ringPoint(Vector3f axis, Vector3f u, Vector3f v, float radius, float angle, float forward) {
        // With angle 0 the point lies along u and with π/2 along v, so ring order follows u toward
        // v.
        final float cos = (float) Math.cos(angle);
        final float sin = (float) Math.sin(angle);
        return new Vector3f(
            axis.x * forward + u.x * radius * cos + v.x * radius * sin,
            axis.y * forward + u.y * radius * cos + v.y * radius * sin,
            axis.z * forward + u.z * radius * cos + v.z * radius * sin
        );
    }

    private static void addQuad(List<GizmoTriangle> triangles, Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        triangles.add(new GizmoTriangle(a, b, c));
        triangles.add(new GizmoTriangle(a, c, d));
    }
}
