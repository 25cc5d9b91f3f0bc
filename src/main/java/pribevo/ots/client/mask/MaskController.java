package pribevo.ots.client.mask;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import pribevo.ots.client.gizmo.CameraSnapshot;
import pribevo.ots.client.gizmo.GizmoController;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The freehand 2D-mask draw mode: binds drags to a {@link pribevo.ots.core.mask.MaskPolygon}
 * that is committed to {@link SceneObject#masks} of the masking object.
 */
public final class MaskController {

	/** Minimum screen-pixel distance between recorded vertices. */
	private static final double MIN_POINT_DISTANCE = 3.0;

	/** Polygon area (clip units, doubled) below which a stroke is ignored — a click or sliver. */
	private static final float MIN_POLYGON_AREA = 1e-4f;

	/**
	 * Mask mode is global: at most one object is masked at a time, identified by objectId, which
	 * is -1 whenever active is false.
	 */
	private static boolean active = false;
	private static int objectId = -1;
	private static ViewMode savedViewMode;

	/** Screen-space vertex pairs of the in-progress stroke; empty when not dragging. */
	private static final DoubleArrayList pendingPoints = new DoubleArrayList();

	/** Boolean op the in-progress stroke commits with (ADD for LMB, SUBTRACT for RMB). */
	private static MaskOp pendingOp = MaskOp.ADD;

	private MaskController() {
	}

	/** Services the toggle keybind once per client tick. */
	public static void tick(final Minecraft client) {
		// Drains every queued press, so two presses within one tick toggle twice and leave the
		// mode where it started.
		while (MaskKeybinds.MASK_MODE.consumeClick()) {
			toggle();
		}
	}

	/** Clears the mask-mode state without restoring the masking object's view mode. */
	public static void reset() {
		active = false;
		objectId = -1;
		savedViewMode = null;
		pendingPoints.clear();
	}

	public static boolean isActive() {
		return active;
	}

	public static Optional<SceneObject> maskingObject() {
		// Looked up by id on each call, so the object is empty if it was removed while mask mode
		// stays active.
		return active ? OtsClientState.getObject(objectId) : Optional.empty();
	}

	public static DoubleList pendingPoints() {
		return pendingPoints;
	}

	public static MaskOp pendingOp() {
		return pendingOp;
	}

	public static void toggle() {
		if (active) {
			exit();
		} else {
			enter();
		}
	}

	/** Requires a source-loaded selection, then shows it in mesh view and opens the draw overlay. */
	public static void enter() {
		if (active) {
			return;
		}

		final Minecraft client = Minecraft.getInstance();
		final Optional<SceneObject> selected = OtsClientState.selected();
		// A model must be loaded first, because commit() and the overlay need the source render
		// matrix and bounds.
		if (selected.isEmpty() || !selected.get().hasSource()) {
			if (client.player != null) {
				client.player.sendOverlayMessage(Component.literal("Select an object with a loaded model first."));
			}
			return;
		}

		// Leaves gizmo edit mode first so that only one editing tool owns mouse input.
		if (GizmoController.isActive()) {
			GizmoController.exitEditMode();
		}

		final SceneObject object = selected.get();
		objectId = object.id();
		// Saved before switching to mesh view, so exit() can put the object's own view mode back.
		savedViewMode = object.viewMode();
		// Show the mesh so the outline has something to trace.
		object.setViewMode(ViewMode.MESH);
		active = true;
		pendingPoints.clear();
		client.gui.setScreen(new MaskDrawScreen());
	}

	public static void exit() {
		if (active) {
			// The view mode is restored only while still active, and only if the object still
			// exists.
			maskingObject().ifPresent(object -> object.setViewMode(savedViewMode));
		}
		active = false;
		objectId = -1;
		savedViewMode = null;
		pendingPoints.clear();

		final Minecraft client = Minecraft.getInstance();
		// Closes the screen only when it is the draw overlay. When exit() is reached from
		// MaskDrawScreen.onClose, the screen has already changed, so this does not recurse.
		if (client.gui.screen() instanceof MaskDrawScreen) {
			client.gui.setScreen(null);
		}
	}

	/** Leaves mask mode if the given object is the one being masked. */
	public static void exitIfMasking(final int id) {
		if (active && objectId == id) {
			exit();
		}
	}

	/** Starts a stroke; LMB adds, RMB subtracts. Returns whether the click was consumed. */
	public static boolean onMouseClicked(final double mouseX, final double mouseY, final int button) {
		// Only the left and right buttons start a stroke. Other buttons pass through unconsumed.
		if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
			return false;
		}
		final Optional<SceneObject> object = maskingObject();
		// Strokes are refused while the object is busy, so a new mask is never added during a
		// regeneration in progress.
		if (object.isEmpty() || object.get().isBusy()) {
			return false;
		}
		pendingOp = button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? MaskOp.SUBTRACT : MaskOp.ADD;
		pendingPoints.clear();
		pendingPoints.add(mouseX);
		pendingPoints.add(mouseY);
		return true;
	}

	/** Extends the stroke once the cursor has moved far enough; consumes the drag while a stroke is pending. */
	public static boolean onMouseDragged(final double mouseX, final double mouseY) {
		// Ignores drags when no stroke has started, such as a drag that began with a middle click
		// or while the object was busy.
		if (pendingPoints.isEmpty()) {
			return false;
		}
		final double lastX = pendingPoints.getDouble(pendingPoints.size() - 2);
		final double lastY = pendingPoints.getDouble(pendingPoints.size() - 1);
		// Thins the samples so vertex count follows path length rather than mouse event rate.
		if (Math.hypot(mouseX - lastX, mouseY - lastY) >= MIN_POINT_DISTANCE) {
			pendingPoints.add(mouseX);
			pendingPoints.add(mouseY);
		}
		return true;
	}

	/** Commits the pending stroke on release and clears it. */
	public static void onMouseReleased() {
		if (!pendingPoints.isEmpty()) {
			commit();
			pendingPoints.clear();
		}
	}

	/** Removes the last committed mask and rebuilds the voxels under it. */
	public static void undoLastMask() {
		maskingObject().ifPresent(object -> {
			final List<SourceMask> masks = object.masks();
			if (masks.isEmpty()) {
				return;
			}
			// subList is a view over the current list. setMasks receives that view, not a copy.
			object.setMasks(masks.subList(0, masks.size() - 1));
			SceneObjectPipeline.requestVoxelRegen(object);
			ObjectManagerScreenController.refreshIfShowing(object);
		});
	}

	private static void commit() {
		final Optional<SceneObject> target = maskingObject();
		if (target.isEmpty()) {
			return;
		}
		final SceneObject object = target.get();
		final int vertexCount = pendingPoints.size() / 2;
		// Fewer than three vertices cannot enclose an area, so a plain click is dropped here.
		if (vertexCount < 3) {
			return;
		}

		final float[] polygon = new float[vertexCount * 2];
		final float viewportWidth = CameraSnapshot.viewportWidth();
		final float viewportHeight = CameraSnapshot.viewportHeight();
		for (int i = 0; i < vertexCount; i++) {
			// Screen pixels → NDC.
			polygon[i * 2] = (float) (2.0 * pendingPoints.getDouble(i * 2) / viewportWidth) - 1.0f;
			polygon[i * 2 + 1] = 1.0f - (float) (2.0 * pendingPoints.getDouble(i * 2 + 1) / viewportHeight);
		}

		// Degenerate strokes (quick clicks, straight lines) carve no honest region — ignore them.
		final MaskPolygon outline = MaskPolygon.of(polygon);
		// The comparison uses the doubled area in NDC units, where the full screen spans 2x2
		// (doubled area 8), so 1e-4 is a tiny fraction of the screen.
		if (Math.abs(outline.doubleSignedArea()) < MIN_POLYGON_AREA) {
			return;
		}

		// The camera is frozen at commit time: the stored matrix ties the NDC outline to the
		// object's local space, so the mask keeps carving the same volume after the camera moves.
		final Matrix4f localToClip = CameraSnapshot.clipFromWorld()
				.mul(object.sourceRenderMatrix());
		final List<SourceMask> masks = new ArrayList<>(object.masks());
		// Always appended enabled. Order matters, because undo drops the last entry.
		masks.add(new SourceMask(outline, localToClip, pendingOp, true));
		object.setMasks(masks);
		SceneObjectPipeline.requestVoxelRegen(object);
		ObjectManagerScreenController.refreshIfShowing(object);
	}

}
