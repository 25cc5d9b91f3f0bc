/*
 * Names the three world axes and a uniform handle, each with a unit direction and an RGB colour.
 * UNIFORM's direction is zero, so only code that branches on UNIFORM, as scale dragging does,
 * handles it meaningfully.
 */
package pribevo.ots.client.gizmo;

import org.joml.Vector3f;

public enum GizmoAxis {
    X(new Vector3f(1, 0, 0), 220, 70, 70),
    Y(new Vector3f(0, 1, 0), 70, 220, 70),
    Z(new Vector3f(0, 0, 1), 70, 110, 220),
    UNIFORM(new Vector3f(0, 0, 0), 225, 225, 225);

    public final Vector3f direction;
    public final int r;
    public final int g;
    public final int b;

    GizmoAxis(final Vector3f direction, final int r, final int g, final int b) {
        this.direction = direction;
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
