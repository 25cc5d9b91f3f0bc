/*
 * Draws the gizmo for the object being edited whenever the platform collects render submissions.
 * Each call first refreshes CameraSnapshot. Only while GizmoController is active and has an
 * editing object does it build every handle of the current mode in local space. It then scales and
 * translates the triangles to world space, tints them by axis or highlight state, and submits them
 * in a single group.
 */
package pribevo.ots.client.gizmo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.platform.OtsSubmitContext;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Renders the translate/rotate/scale gizmo as CPU-tessellated solid triangle fans via DrawableGizmoPrimitives. */
public final class GizmoRenderer {
    private GizmoRenderer() {}

    /**
     * render is only registered here, so nothing is drawn until init has run.
     */
    public static void init() {
        ClientPlatform.get().onCollectSubmits(GizmoRenderer::render);
    }

    private static void render(OtsSubmitContext context) {
        final CameraRenderState cameraState = context.cameraRenderState();
        final Minecraft client = Minecraft.getInstance();
        // This runs before the active check, so the camera snapshot is updated on every call even
        // while no gizmo is shown.
        CameraSnapshot.update(cameraState, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        if (!GizmoController.isActive()) return;

        final Optional<SceneObject> editing = GizmoController.editingObject();
        if (editing.isEmpty()) return;
        final SceneObject object = editing.get();
        // The position is narrowed to float only for the distance-based scale; vertices below use
        // the double-precision position.
        final Vector3f worldPos = new Vector3f((float) object.position().x, (float) object.position().y, (float) object.position().z);
        final float gizmoScale = CameraSnapshot.scaleForDistance(worldPos);
        final GizmoMode mode = GizmoController.mode();
        final GizmoAxis hovered = GizmoController.hoveredAxis();
        final GizmoDragState drag = GizmoController.dragState();
        // A drag in progress marks its axis as active.
        final GizmoAxis active = drag != null ? drag.axis : null;

        final List<DrawableGizmoPrimitives.TriangleFan> fans = new ArrayList<>();
        final DrawableGizmoPrimitives.Group group = new DrawableGizmoPrimitives.Group(
            false, List.of(), List.of(), fans, List.of(), List.of()
        );

        for (GizmoAxis axis : GizmoPicking.axesForMode(mode)) {
            final boolean isActive = axis == active;
            // Hover highlighting is suppressed during a drag, so only the dragged handle is
            // highlighted.
            final boolean isHovered = axis == hovered && active == null;
            // Highlighted handles are drawn white at ALPHA_HOVER; the rest keep their axis colour
            // at ALPHA_NORMAL.
            final int alpha = isActive || isHovered ? GizmoConstants.ALPHA_HOVER : GizmoConstants.ALPHA_NORMAL;
            final int r = isActive || isHovered ? 255 : axis.r;
            final int g = isActive || isHovered ? 255 : axis.g;
            final int b = isActive || isHovered ? 255 : axis.b;
            final int argb = ARGB.color(alpha, r, g, b);

            for (GizmoTriangle triangle : buildHandleGeometry(mode, axis)) {
                // Each triangle becomes its own three-vertex fan with the handle's colour.
                fans.add(new DrawableGizmoPrimitives.TriangleFan(new Vec3[]{
                    toWorld(triangle.a(), object.position(), gizmoScale),
                    toWorld(triangle.b(), object.position(), gizmoScale),
                    toWorld(triangle.c(), object.position(), gizmoScale),
                }, argb));
            }
        }
        context.submitNodeCollector().submitGizmoPrimitives(group, cameraState, true);
    }

    /* Scales gizmo-local vertex positions by the screen-constant scale factor and translates them to world space. */
    private static Vec3 toWorld(Vector3f local, Vector3d origin, float scale) {
        // E.g. local (0,0,1.1), scale 2 and origin (10,64,5) give (10,64,7.2).
        return new Vec3(origin.x + local.x * scale, origin.y + local.y * scale, origin.z + local.z * scale);
    }

    private static List<GizmoTriangle> buildHandleGeometry(GizmoMode mode, GizmoAxis axis) {
        return switch (mode) {
            case TRANSLATE -> GizmoGeometry.buildArrow(axis);
            case ROTATE -> GizmoGeometry.buildRing(axis);
            case SCALE -> {
                final boolean uniform = axis == GizmoAxis.UNIFORM;
                // These centres and half sizes are the same as in GizmoPicking.hitHandleBox, so
                // the drawn cubes and the picked cubes line up.
                final Vector3f center = uniform ? new Vector3f() : new Vector3f(axis.direction).mul(GizmoConstants.HANDLE_OFFSET);
                final float halfExtent = uniform ? GizmoConstants.CENTER_HANDLE_SIZE * 0.5f : GizmoConstants.HANDLE_SIZE * 0.5f;
                yield GizmoGeometry.buildCube(center, halfExtent);
            }
        };
    }
}
