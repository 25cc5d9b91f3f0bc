/*
 * Shared tuning values for gizmo sizes, pick tolerances, alpha levels and scale limits used by
 * drawing, picking and dragging.
 */
package pribevo.ots.client.gizmo;

public final class GizmoConstants {
    /**
     * Multiplied by camera distance in CameraSnapshot.scaleForDistance; at 20 blocks the factor is
     * 1.8.
     */
    public static final float SCREEN_SIZE_FACTOR = 0.09f;

    public static final float ARROW_SHAFT_RADIUS = 0.035f;
    public static final float ARROW_SHAFT_LENGTH = 0.75f;
    public static final float ARROW_HEAD_RADIUS = 0.10f;
    public static final float ARROW_HEAD_LENGTH = 0.25f;
    /**
     * 0.75 + 0.25, giving an arrow exactly 1.0 long.
     */
    public static final float ARROW_LENGTH = ARROW_SHAFT_LENGTH + ARROW_HEAD_LENGTH;
    public static final float ARROW_PICK_RADIUS = 0.16f;
    public static final int ARROW_SEGMENTS = 12;

    public static final float RING_RADIUS = 1.1f;
    public static final float RING_THICKNESS = 0.05f;
    public static final float RING_PICK_BAND = 0.12f;
    public static final int RING_SEGMENTS = 40;

    public static final float HANDLE_OFFSET = 1.0f;
    public static final float HANDLE_SIZE = 0.14f;
    public static final float CENTER_HANDLE_SIZE = 0.18f;

    public static final int ALPHA_NORMAL = 220;
    public static final int ALPHA_HOVER = 255;

    public static final float TRANSLATE_SNAP = 1.0f;

    /**
     * GizmoDrag clamps each scale component separately to this range.
     */
    public static final float SCALE_MIN = 0.02f;
    public static final float SCALE_MAX = 500.0f;
    /**
     * Exponent per pixel of drag: 100 pixels along the handle gives exp(0.6), about 1.82 times the
     * start scale.
     */
    public static final float SCALE_DRAG_SENSITIVITY = 0.006f;

    private GizmoConstants() {
    }
}
