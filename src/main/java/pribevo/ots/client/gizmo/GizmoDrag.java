/*
 * Turns mouse movement during a gizmo drag into changes of a scene object's position, rotation or
 * scale. start records the starting transform and a mode-specific reference: the ray's parameter
 * along the axis for translate, or a ring basis and angle for rotate. update then dispatches on
 * the mode. Translate and scale are recomputed from the start values each time, while rotate
 * applies the increment since the last angle. When the ray is nearly parallel to the axis or lies
 * in the ring plane, the helpers return NaN and that update is skipped.
 */
package pribevo.ots.client.gizmo;

import pribevo.ots.client.scene.SceneObject;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class GizmoDrag {
    private GizmoDrag() {
    }

    public static GizmoDragState start(
            final SceneObject object,
            final GizmoMode mode,
            final GizmoAxis axis,
            final GizmoRay ray,
            final double mouseX,
            final double mouseY) {
        GizmoDragState state = new GizmoDragState(
                mode,
                axis,
                object.position(),
                object.rotation(),
                object.scale(),
                mouseX,
                mouseY);
        if (mode == GizmoMode.TRANSLATE) {
            state.axisParamStart = axisRayParam(state.startPosition, axis.direction, ray);
        } else if (mode == GizmoMode.ROTATE) {
            // Fills ringU and ringV from the axis; ringAngle measures angles in the plane they
            // span.
            GizmoGeometry.perpendicularBasis(axis.direction, state.ringU, state.ringV);
            double angle = ringAngle(state.startPosition, axis.direction, state.ringU, state.ringV, ray);
            // A start ray that misses the ring plane falls back to angle 0.
            state.lastAngle = Double.isNaN(angle) ? 0.0 : angle;
        }
        return state;
    }

    public static void update(
            final GizmoDragState state,
            final SceneObject object,
            final GizmoRay ray,
            final double mouseX,
            final double mouseY,
            final boolean snapTranslate) {
        switch (state.mode) {
            case TRANSLATE -> updateTranslate(state, object, ray, snapTranslate);
            case ROTATE -> updateRotate(state, object, ray);
            case SCALE -> updateScale(state, object, mouseX, mouseY);
            default -> {
            }
        }
    }

    private static void updateTranslate(
            final GizmoDragState state,
            final SceneObject object,
            final GizmoRay ray,
            final boolean snap) {
        double param = axisRayParam(state.startPosition, state.axis.direction, ray);
        if (Double.isNaN(param)) {
            return;
        }
        // Offset from the grab point, so the spot grabbed on the axis stays under the cursor:
        // grabbed at 2.3 and now at 3.0 moves the object 0.7 from its start.
        double delta = param - state.axisParamStart;
        Vector3f axis = state.axis.direction;
        double px = state.startPosition.x + axis.x * delta;
        double py = state.startPosition.y + axis.y * delta;
        double pz = state.startPosition.z + axis.z * delta;
        // Rounds all three components, including those off the dragged axis, so a start x of 0.4
        // becomes 0 even while dragging Y.
        if (snap) {
            px = Math.round(px);
            py = Math.round(py);
            pz = Math.round(pz);
        }
        object.position().set(px, py, pz);
    }

    private static void updateRotate(
            final GizmoDragState state,
            final SceneObject object,
            final GizmoRay ray) {
        double angle = ringAngle(state.startPosition, state.axis.direction, state.ringU, state.ringV, ray);
        if (Double.isNaN(angle)) {
            return;
        }
        // Wrapping removes the jump where atan2 crosses ±π: going from 3.1 to -3.1 gives raw -6.2,
        // wrapped to about 0.083.
        double delta = wrapAngle(angle - state.lastAngle);
        Vector3f axis = state.axis.direction;
        Quaternionf incremental = new Quaternionf().fromAxisAngleRad(axis.x, axis.y, axis.z, (float) delta);
        // Premultiplying applies the turn about the world axis rather than the object's local
        // axis.
        object.rotation().premul(incremental);
        // Updated only after a valid hit, so a skipped frame resumes from the last good angle.
        state.lastAngle = angle;
    }

    private static void updateScale(
            final GizmoDragState state,
            final SceneObject object,
            final double mouseX,
            final double mouseY) {
        Vector3f objectPos = new Vector3f(
                (float) state.startPosition.x,
                (float) state.startPosition.y,
                (float) state.startPosition.z);

        Vector2f screenDir;
        if (state.axis == GizmoAxis.UNIFORM) {
            // up on screen grows the object
            screenDir = new Vector2f(0.0f, -1.0f);
        } else {
            // The axis's screen direction comes from projecting the centre and the centre plus the
            // unit axis.
            Vector3f screenCenter = CameraSnapshot.projectToScreen(objectPos);
            Vector3f axisPoint = new Vector3f(objectPos).add(state.axis.direction);
            Vector3f screenAxisPoint = CameraSnapshot.projectToScreen(axisPoint);
            screenDir = new Vector2f(screenAxisPoint.x - screenCenter.x, screenAxisPoint.y - screenCenter.y);
            // An axis pointing at the camera projects to almost nothing, so dragging falls back to
            // screen up.
            if (screenDir.lengthSquared() < 0.0001f) {
                screenDir.set(0.0f, -1.0f);
            } else {
                screenDir.normalize();
            }
        }

        // Mouse travel in pixels projected onto the screen direction: 100 px along it gives factor
        // exp(0.6) ≈ 1.82, and 100 px against it gives about 0.55.
        double dragAmount = (mouseX - state.startMouseX) * screenDir.x
                + (mouseY - state.startMouseY) * screenDir.y;
        // An exponential keeps the scale positive and makes equal drags multiply equally in either
        // direction.
        float factor = (float) Math.exp(dragAmount * GizmoConstants.SCALE_DRAG_SENSITIVITY);

        Vector3f newScale = new Vector3f(state.startScale);
        switch (state.axis) {
            case UNIFORM -> newScale.mul(factor);
            case X -> newScale.x *= factor;
            case Y -> newScale.y *= factor;
            case Z -> newScale.z *= factor;
            default -> {
            }
        }
        newScale.x = Math.clamp(newScale.x, GizmoConstants.SCALE_MIN, GizmoConstants.SCALE_MAX);
        newScale.y = Math.clamp(newScale.y, GizmoConstants.SCALE_MIN, GizmoConstants.SCALE_MAX);
        newScale.z = Math.clamp(newScale.z, GizmoConstants.SCALE_MIN, GizmoConstants.SCALE_MAX);
        object.setScale(newScale);
    }

    /**
     * Parameter along the axis line, measured from linePoint, of the point closest to the ray;
     * unit-length axis and ray direction are assumed, so b is the cosine between them. It returns
     * NaN when the two are nearly parallel.
     */
    private static double axisRayParam(final Vector3d linePoint, final Vector3f axis, final GizmoRay ray) {
        double rx = ray.direction().x;
        double ry = ray.direction().y;
        double rz = ray.direction().z;
        double b = axis.x * rx + axis.y * ry + axis.z * rz;
        double denom = 1.0 - b * b;
        if (Math.abs(denom) < 1.0e-6) {
            return Double.NaN;
        }
        double relX = linePoint.x - ray.origin().x;
        double relY = linePoint.y - ray.origin().y;
        double relZ = linePoint.z - ray.origin().z;
        double c = axis.x * relX + axis.y * relY + axis.z * relZ;
        double f = rx * relX + ry * relY + rz * relZ;
        // Closest-point formula (b·f − c) / (1 − b²). Axis X through the origin and a ray from
        // (3,0,-5) going +Z give b=0, c=-3, f=5, so the result is 3, the point (3,0,0).
        return (b * f - c) / denom;
    }

    private static double ringAngle(
            final Vector3d center,
            final Vector3f axis,
            final Vector3f u,
            final Vector3f v,
            final GizmoRay ray) {
        double rx = ray.direction().x;
        double ry = ray.direction().y;
        double rz = ray.direction().z;
        double denom = axis.x * rx + axis.y * ry + axis.z * rz;
        // A ray lying nearly in the ring plane never meets it usefully, so NaN.
        if (Math.abs(denom) < 1.0e-6) {
            return Double.NaN;
        }
        double relX = center.x - ray.origin().x;
        double relY = center.y - ray.origin().y;
        double relZ = center.z - ray.origin().z;
        // Distance along the ray to where it crosses the plane through the centre normal to the
        // axis.
        double t = (axis.x * relX + axis.y * relY + axis.z * relZ) / denom;
        // A plane behind the ray origin is not hit.
        if (t < 0.0) {
            return Double.NaN;
        }
        double hitX = ray.origin().x + rx * t - center.x;
        double hitY = ray.origin().y + ry * t - center.y;
        double hitZ = ray.origin().z + rz * t - center.z;
        double uComponent = hitX * u.x + hitY * u.y + hitZ * u.z;
        double vComponent = hitX * v.x + hitY * v.y + hitZ * v.z;
        // The hit point's angle in the ring plane, in (−π, π], measured from ringU towards ringV.
        return Math.atan2(vComponent, uComponent);
    }

    /**
     * Given the difference of two atan2 results, which lies within (−2π, 2π), at most one loop
     * step runs.
     */
    private static double wrapAngle(final double angle) {
        double wrapped = angle;
        while (wrapped > Math.PI) {
            wrapped -= Math.PI * 2.0;
        }
        while (wrapped < -Math.PI) {
            wrapped += Math.PI * 2.0;
        }
        return wrapped;
    }
}
