package pribevo.ots.client.gizmo;

/** The active transform handle set for the editing gizmo. */
public enum GizmoMode {
    /**
     * Only SCALE adds the UNIFORM handle; see GizmoPicking.axesForMode.
     */
    TRANSLATE,
    ROTATE,
    SCALE
}
