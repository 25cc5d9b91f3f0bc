/*
 * Keeps a static copy of the camera position, its view-projection matrix and the viewport size, so
 * picking and drag code can map between mouse, screen and world coordinates outside rendering. The
 * other methods give meaningful results only after update has run. Until then the position is
 * zero, the matrix is identity and the viewport is 1 by 1. The stored matrix carries no camera
 * translation. Each method therefore subtracts or adds the camera position around it, working in
 * camera-relative coordinates.
 */
package pribevo.ots.client.gizmo;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CameraSnapshot {
    private static Vec3 position = Vec3.ZERO;
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static int viewportWidth = 1;
    private static int viewportHeight = 1;

    private CameraSnapshot() {
    }

    public static void update(final CameraRenderState camera, final int viewportWidth, final int viewportHeight) {
        position = camera.pos;
        // Projection times view rotation only, so the matrix takes camera-relative points rather
        // than absolute world points.
        VIEW_PROJECTION.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        // Clamped to at least 1 so the viewport arrays below never have zero size; a 0 wide window
        // stores 1.
        CameraSnapshot.viewportWidth = Math.max(viewportWidth, 1);
        CameraSnapshot.viewportHeight = Math.max(viewportHeight, 1);
    }

    public static Vec3 position() {
        return position;
    }

    public static Matrix4f clipFromWorld() {
        // Works on a copy so the shared matrix stays unchanged; translating by the negated
        // position lets the result take absolute world coordinates.
        return new Matrix4f(VIEW_PROJECTION).translate((float) -position.x, (float) -position.y, (float) -position.z);
    }

    public static int viewportWidth() {
        return viewportWidth;
    }

    public static int viewportHeight() {
        return viewportHeight;
    }

    public static GizmoRay pickRay(final double mouseX, final double mouseY) {
        Vector3f origin = new Vector3f();
        Vector3f direction = new Vector3f();
        int[] viewport = {0, 0, viewportWidth, viewportHeight};
        float winX = (float) mouseX;
        // Mouse y counts down from the top while the unproject window y counts up from the bottom,
        // so mouse y 100 in a 600 high viewport becomes 500.
        float winY = (float) (viewportHeight - mouseY);
        new Matrix4f(VIEW_PROJECTION).unprojectRay(winX, winY, viewport, origin, direction);
        direction.normalize();
        // The unprojected origin is camera-relative, so the camera position is added back to place
        // the ray in world space.
        Vector3f worldOrigin = new Vector3f(
                (float) position.x + origin.x,
                (float) position.y + origin.y,
                (float) position.z + origin.z);
        return new GizmoRay(worldOrigin, direction);
    }

    public static Vector3f projectToScreen(final Vector3f worldPos) {
        float relX = worldPos.x - (float) position.x;
        float relY = worldPos.y - (float) position.y;
        float relZ = worldPos.z - (float) position.z;
        int[] viewport = {0, 0, viewportWidth, viewportHeight};
        Vector3f screen = new Vector3f();
        new Matrix4f(VIEW_PROJECTION).project(relX, relY, relZ, viewport, screen);
        // Flips back to top-down y so the result lines up with mouse coordinates.
        screen.y = viewportHeight - screen.y;
        return screen;
    }

    public static float scaleForDistance(final Vector3f worldPos) {
        double dx = worldPos.x - position.x;
        double dy = worldPos.y - position.y;
        double dz = worldPos.z - position.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Grows linearly with distance so the gizmo keeps a steady on-screen size: 10 blocks gives
        // 0.9. The 0.05 floor applies below about 0.56 blocks.
        return (float) Math.max(distance * GizmoConstants.SCREEN_SIZE_FACTOR, 0.05);
    }
}
