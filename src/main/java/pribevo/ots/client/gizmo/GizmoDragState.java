/*
 * Snapshot of the object's transform and the mouse position when a drag starts, plus mutable
 * per-mode fields that GizmoDrag updates. The constructor copies the vectors so later edits to the
 * object's live transform do not move the reference values.
 */
package pribevo.ots.client.gizmo;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class GizmoDragState {
    final GizmoMode mode;
    final GizmoAxis axis;
    final Vector3d startPosition;
    final Quaternionf startRotation;
    final Vector3f startScale;
    final double startMouseX;
    final double startMouseY;
    /**
     * Filled by GizmoDrag.start only in rotate mode.
     */
    final Vector3f ringU = new Vector3f();
    final Vector3f ringV = new Vector3f();
    /**
     * Rotate mode's last valid ring angle, in radians.
     */
    double lastAngle;
    /**
     * Translate mode's axis parameter at grab time.
     */
    double axisParamStart;

    GizmoDragState(
            final GizmoMode mode,
            final GizmoAxis axis,
            final Vector3d startPosition,
            final Quaternionf startRotation,
            final Vector3f startScale,
            final double startMouseX,
            final double startMouseY) {
        this.mode = mode;
        this.axis = axis;
        this.startPosition = new Vector3d(startPosition);
        this.startRotation = new Quaternionf(startRotation);
        this.startScale = new Vector3f(startScale);
        this.startMouseX = startMouseX;
        this.startMouseY = startMouseY;
    }
}
