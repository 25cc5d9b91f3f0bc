/*
 * Holds the static edit-mode state and routes the edit screen's mouse events into picking and
 * dragging. That state is the active flag, the edited object id, the mode, the hovered axis and
 * any drag in progress. Entering edit mode needs a selected object, leaves mask mode and opens
 * GizmoEditScreen; leaving clears drag and hover and closes that screen. Hover is recomputed from
 * a camera pick ray on each mouse move unless a drag is running. A click on a hovered axis starts
 * a drag, each drag event updates the object and requests a mesh rebuild, and release ends it. The
 * object is looked up by id each time, so a removed object ends the drag.
 */
package pribevo.ots.client.gizmo;

import java.util.Optional;

import pribevo.ots.client.mask.MaskController;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class GizmoController {
    private static boolean active;
    /**
     * -1 when nothing is edited; read only while active is true.
     */
    private static int objectId = -1;
    private static GizmoMode mode = GizmoMode.TRANSLATE;
    private static GizmoAxis hoveredAxis;
    private static GizmoDragState dragState;

    private GizmoController() {
    }

    public static void tick(final Minecraft client) {
        // Drains every queued press this tick, so two presses toggle twice.
        while (GizmoKeybinds.EDIT_MODE.consumeClick()) {
            toggleEditMode();
        }
    }

    /**
     * Unlike exitEditMode this leaves the current screen and the mode untouched.
     */
    public static void reset() {
        active = false;
        objectId = -1;
        dragState = null;
        hoveredAxis = null;
    }

    public static boolean isActive() {
        return active;
    }

    public static Optional<SceneObject> editingObject() {
        // Empty when inactive or when the stored id no longer resolves to an object.
        return active ? OtsClientState.getObject(objectId) : Optional.empty();
    }

    public static GizmoMode mode() {
        return mode;
    }

    public static GizmoAxis hoveredAxis() {
        return hoveredAxis;
    }

    public static GizmoDragState dragState() {
        return dragState;
    }

    public static void toggleEditMode() {
        if (active) {
            exitEditMode();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Optional<SceneObject> selected = OtsClientState.selected();
        if (selected.isEmpty()) {
            // No player means no world to show the message in, so it is skipped.
            if (client.player != null) {
                client.player.sendOverlayMessage(Component.literal("Select an object first."));
            }
            return;
        }
        if (MaskController.isActive()) {
            MaskController.exit();
        }
        objectId = selected.get().id();
        active = true;
        client.gui.setScreen(new GizmoEditScreen());
    }

    public static void exitEditModeIfEditing(final int objectId) {
        if (active && GizmoController.objectId == objectId) {
            exitEditMode();
        }
    }

    public static void exitEditMode() {
        active = false;
        dragState = null;
        hoveredAxis = null;
        Minecraft client = Minecraft.getInstance();
        // Only closes the screen when the edit screen is still the one shown, so another screen
        // opened meanwhile stays.
        if (client.gui.screen() instanceof GizmoEditScreen) {
            client.gui.setScreen(null);
        }
    }

    public static void setMode(final GizmoMode requested) {
        // Ignored when not editing; hover is cleared because the new mode draws different handles.
        if (editingObject().isPresent()) {
            mode = requested;
            hoveredAxis = null;
        }
    }

    public static void onMouseMoved(final double mouseX, final double mouseY) {
        // Hover is frozen during a drag so the dragged axis stays the highlighted one.
        if (dragState != null) {
            return;
        }
        Optional<SceneObject> object = editingObject();
        // Busy objects get no hover, which also blocks clicks since a click starts only from a
        // hovered axis.
        if (object.isEmpty() || object.get().isBusy()) {
            hoveredAxis = null;
            return;
        }
        SceneObject target = object.get();
        Vector3f position = toFloat(target.position());
        GizmoRay ray = CameraSnapshot.pickRay(mouseX, mouseY);
        hoveredAxis = GizmoPicking.pick(ray, position, CameraSnapshot.scaleForDistance(position), mode);
    }

    public static boolean onMouseClicked(final double mouseX, final double mouseY, final int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // Refreshes hover at the click point because no move event may have arrived since the last
        // pick.
        onMouseMoved(mouseX, mouseY);
        GizmoAxis axis = hoveredAxis;
        if (axis == null) {
            return false;
        }
        Optional<SceneObject> object = editingObject();
        if (object.isEmpty() || object.get().isBusy()) {
            return false;
        }
        GizmoRay ray = CameraSnapshot.pickRay(mouseX, mouseY);
        dragState = GizmoDrag.start(object.get(), mode, axis, ray, mouseX, mouseY);
        return true;
    }

    public static boolean onMouseDragged(final double mouseX, final double mouseY) {
        if (dragState == null) {
            return false;
        }
        Optional<SceneObject> object = editingObject();
        if (object.isEmpty()) {
            dragState = null;
            return false;
        }
        SceneObject target = object.get();
        GizmoRay ray = CameraSnapshot.pickRay(mouseX, mouseY);
        // Translate snapping is on whenever the object has valid voxels; the other modes ignore
        // this flag.
        GizmoDrag.update(dragState, target, ray, mouseX, mouseY, target.hasValidVoxels());
        // Requested on every drag event so the mesh follows the transform live.
        SceneObjectPipeline.requestMeshRegen(target);
        return true;
    }

    public static void onMouseReleased() {
        // Any release ends the drag, whatever the button.
        dragState = null;
    }

    private static Vector3f toFloat(final Vector3d v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }
}
