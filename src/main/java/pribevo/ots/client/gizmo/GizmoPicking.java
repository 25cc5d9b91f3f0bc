/*
 * Tests a world-space ray against the handles of the current mode and returns the nearest handle
 * hit. pick moves the ray origin into gizmo-local space, then runs one intersection routine per
 * handle. Translate arrows are tested as a length-limited cylinder, rotate rings as a band on a
 * plane, and scale cubes as boxes. Each routine returns the hit's ray parameter or null, and pick
 * keeps the smallest.
 */
package pribevo.ots.client.gizmo;

import java.util.List;

import org.joml.Vector3f;

/** CPU ray picking of gizmo handles; the ray is moved into gizmo-local space before testing against the handles. */
public final class GizmoPicking {
    private static final List<GizmoAxis> TRANSLATE_ROTATE_AXES = List.of(GizmoAxis.X, GizmoAxis.Y, GizmoAxis.Z);
    private static final List<GizmoAxis> SCALE_AXES = List.of(GizmoAxis.X, GizmoAxis.Y, GizmoAxis.Z, GizmoAxis.UNIFORM);

    private GizmoPicking() {}

    /* Finds the nearest handle hit by the world-space ray, or null if nothing was hit. */
    public static GizmoAxis pick(GizmoRay worldRay, Vector3f objectPositionWorld, float gizmoScale, GizmoMode mode) {
        /* Local space is centered on the object and divided by the gizmo scale, matching the handle extents below. */
        final Vector3f localOrigin = new Vector3f(
            (worldRay.origin().x - objectPositionWorld.x) / gizmoScale,
            (worldRay.origin().y - objectPositionWorld.y) / gizmoScale,
            (worldRay.origin().z - objectPositionWorld.z) / gizmoScale
        );
        // The direction is only normalized, not divided by the scale, because a uniform scale
        // leaves it unchanged; every t is then a distance in local units, so hits from different
        // handles compare directly.
        final Vector3f localDir = new Vector3f(worldRay.direction()).normalize();

        GizmoAxis best = null;
        float bestT = Float.MAX_VALUE;
        for (GizmoAxis axis : axesForMode(mode)) {
            final Float t = switch (mode) {
                case TRANSLATE -> hitCylinder(localOrigin, localDir, axis.direction, GizmoConstants.ARROW_PICK_RADIUS, GizmoConstants.ARROW_LENGTH);
                case ROTATE -> hitRingBand(localOrigin, localDir, axis.direction, GizmoConstants.RING_RADIUS, GizmoConstants.RING_PICK_BAND);
                case SCALE -> hitHandleBox(localOrigin, localDir, axis);
            };
            // Strict less-than keeps the earlier axis on an exact tie, so list order breaks ties,
            // and a null t is skipped.
            if (t != null && t < bestT) {
                bestT = t;
                best = axis;
            }
        }
        return best;
    }

    /**
     * GizmoRenderer iterates this same list, so the handles that are drawn and the handles that
     * can be picked are the same set.
     */
    public static List<GizmoAxis> axesForMode(GizmoMode mode) {
        return mode == GizmoMode.SCALE ? SCALE_AXES : TRANSLATE_ROTATE_AXES;
    }

    /* Solves for the closest forward-facing ray/cylinder intersection (infinite-cylinder quadratic with an axial clamp). */
    private static Float hitCylinder(Vector3f origin, Vector3f dir, Vector3f axis, float radius, float length) {
        // a and b are the ray direction and origin with their components along the axis removed,
        // so the length of b + t·a is the ray's distance from the axis line.
        final Vector3f a = new Vector3f(dir).sub(new Vector3f(axis).mul(dir.dot(axis)));
        final Vector3f b = new Vector3f(origin).sub(new Vector3f(axis).mul(origin.dot(axis)));
        final float aa = a.dot(a);
        // A ray parallel to the axis never crosses the side wall, and aa would be a divisor below.
        if (aa < 1e-8f) return null;

        final float bb = b.dot(b);
        final float ab = a.dot(b);
        final float c = bb - radius * radius;
        // This is the half-coefficient form of aa·t² + 2·ab·t + c = 0; e.g. axis (1,0,0), origin
        // (0.5,0,−3), dir (0,0,1), radius 0.1 give aa 1, ab −3, c 8.99, discriminant 0.01, t 2.9.
        final float discriminant = ab * ab - aa * c;
        if (discriminant < 0.0f) return null;

        final float sqrtDiscriminant = (float) Math.sqrt(discriminant);
        // The nearer root is tried first; the far root is used when the near one is behind the
        // origin or outside 0..length along the axis.
        float t = (-ab - sqrtDiscriminant) / aa;
        if (t < 0.0f || !withinForwardRange(origin, dir, axis, t, length)) {
            t = (-ab + sqrtDiscriminant) / aa;
            if (t < 0.0f || !withinForwardRange(origin, dir, axis, t, length)) {
                return null;
            }
        }
        return t;
    }

    private static boolean withinForwardRange(Vector3f origin, Vector3f dir, Vector3f axis, float t, float length) {
        // This is the axial coordinate of the point at t; in the example above it is 0.5.
        final float forward = origin.dot(axis) + t * dir.dot(axis);
        return forward >= 0.0f && forward <= length;
    }

    /* Intersects the plane perpendicular to the given axis, accepting hits within the band around the ring radius. */
    private static Float hitRingBand(Vector3f origin, Vector3f dir, Vector3f axis, float radius, float band) {
        final float denom = dir.dot(axis);
        if (Math.abs(denom) < 1e-6f) return null;

        // The plane passes through the local origin, so t is where the ray's axial coordinate
        // reaches zero.
        final float t = -origin.dot(axis) / denom;
        if (t < 0.0f) return null;

        final Vector3f hit = new Vector3f(dir).mul(t).add(origin);
        final float distance = hit.length();
        // The band is closed; e.g. radius 1.1 and band 0.1 accept distances 1.0 to 1.2.
        if (distance < radius - band || distance > radius + band) return null;

        return t;
    }

    /* Intersects an axis-aligned cube handle centered on the axis direction (or at the origin for UNIFORM). */
    private static Float hitHandleBox(Vector3f origin, Vector3f dir, GizmoAxis axis) {
        // These centres and sizes match the cubes GizmoRenderer draws in scale mode.
        final float half = axis == GizmoAxis.UNIFORM ? GizmoConstants.CENTER_HANDLE_SIZE * 0.5f : GizmoConstants.HANDLE_SIZE * 0.5f;
        final Vector3f center = axis == GizmoAxis.UNIFORM ? new Vector3f() : new Vector3f(axis.direction).mul(GizmoConstants.HANDLE_OFFSET);
        final Vector3f min = new Vector3f(center).sub(half, half, half);
        final Vector3f max = new Vector3f(center).add(half, half, half);
        return hitBox(origin, dir, min, max);
    }

    private static Float hitBox(Vector3f origin, Vector3f dir, Vector3f min, Vector3f max) {
        float tMin = Float.NEGATIVE_INFINITY;
        float tMax = Float.POSITIVE_INFINITY;

        // This is a slab test: each axis narrows [tMin, tMax] to where the ray lies inside that
        // axis's slab.
        for (int axis = 0; axis < 3; axis++) {
            final float o = component(origin, axis);
            final float d = component(dir, axis);
            final float lo = component(min, axis);
            final float hi = component(max, axis);
            // A ray parallel to this slab is inside it for every t or for none.
            if (Math.abs(d) < 1e-8f) {
                if (o < lo || o > hi) return null;
                continue;
            }
            float t1 = (lo - o) / d;
            float t2 = (hi - o) / d;
            if (t1 > t2) {
                final float swap = t1;
                t1 = t2;
                t2 = swap;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        if (tMax < 0.0f) return null;
        // A negative tMin means the origin is inside the box, so the exit point is returned; e.g.
        // origin (0,0,−5), dir (0,0,1) and box −1..1 give 4.
        return tMin >= 0.0f ? tMin : tMax;
    }

    private static float component(Vector3f v, int axis) {
        return switch (axis) {
            case 0 -> v.x;
            case 1 -> v.y;
            default -> v.z;
        };
    }
}
