package pribevo.ots.client.mask;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.List;

import pribevo.ots.client.gizmo.CameraSnapshot;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.MeshBounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Paints the mask overlay: the finished mask outlines projected onto the masking object, and the
 * in-progress screen-space stroke. The outlines sit on the object as a perspective prism (near cap,
 * far cap <i>and</i> connectors) — under the camera you see a 2D polygon, from an angle you see the
 * sheared volume that will carve.
 */
public final class MaskOverlayPainter {

	/** Accent the in-progress stroke is drawn in. */
	private static final int PENDING_COLOR = 0xFF31AEC5;
	/** Colours for add and subtract masks. */
	private static final int ADD_COLOR = 0xFF1F9D7A;
	/**
	 * Colours are ARGB. The alpha byte is replaced for the dimmed variants.
	 */
	private static final int SUBTRACT_COLOR = 0xFFC94F4F;
	/** The far cap is the same prism dimmed, not a different shape. */
	private static final int FAR_CAP_ALPHA = 0x66000000;

	/** Outline vertices projected per mask per frame; longer outlines are sampled with a stride. */
	private static final int MAX_OVERLAY_VERTICES = 48;
	/** Every Nth edge also draws its near-to-far connector. */
	private static final int CONNECTOR_STRIDE = 6;
	/** Segments projecting beyond this margin (off-screen silhouettes) are not drawn. */
	private static final int OFF_SCREEN_MARGIN = 4000;
	/** Line thickness in GUI pixels. */
	private static final int LINE_THICKNESS = 1;

	private MaskOverlayPainter() {
	}

	public static void paint(final GuiGraphicsExtractor graphics, final SceneObject object) {
		final MeshBounds bounds = object.sourceBounds();
		// Objects without source bounds still show the pending stroke, but no committed masks.
		if (bounds != null) {
			final Matrix4f current = CameraSnapshot.clipFromWorld()
					.mul(object.sourceRenderMatrix());
			final List<SourceMask> masks = object.masks();
			for (int i = 0; i < masks.size(); i++) {
				paintCommitted(graphics, masks.get(i), bounds, current);
			}
		}
		paintPending(graphics);
	}

	/** The in-progress stroke, drawn as a closed outline. */
	private static void paintPending(final GuiGraphicsExtractor graphics) {
		final DoubleList points = MaskController.pendingPoints();
		final int vertexCount = points.size() / 2;
		// At least two vertices are needed to draw a segment. With exactly two, the closing edge
		// retraces the first.
		if (vertexCount < 2) {
			return;
		}
		for (int i = 0; i < vertexCount - 1; i++) {
			line(graphics, points.getDouble(i * 2), points.getDouble(i * 2 + 1),
					points.getDouble(i * 2 + 2), points.getDouble(i * 2 + 3), PENDING_COLOR);
		}
		// Closing edge: mouse-up commits the polygon, so show the shape it will have.
		line(graphics, points.getDouble((vertexCount - 1) * 2), points.getDouble((vertexCount - 1) * 2 + 1),
				points.getDouble(0), points.getDouble(1), PENDING_COLOR);
	}

	/** Projects the outline onto the object's cap depths and strokes cap outlines + connectors. */
	private static void paintCommitted(final GuiGraphicsExtractor graphics, final SourceMask mask,
			final MeshBounds bounds, final Matrix4f current) {
		final float[] depths = capDepths(mask.localToClip(), bounds);
		if (depths == null) {
			return;
		}
		// Inverting the matrix from commit time turns the stored NDC outline back into
		// object-local space, which the current camera can then reproject.
		final Matrix4f inverse = new Matrix4f(mask.localToClip()).invert();

		final MaskPolygon outline = mask.polygon();
		// Keeps per-frame work near 48 vertices. For example, 130 vertices give stride 2 and 65
		// samples, and 30 vertices give stride 1 and 30 samples.
		final int stride = Math.max(1, outline.vertexCount() / MAX_OVERLAY_VERTICES);
		final int count = (outline.vertexCount() + stride - 1) / stride;
		// Sampling can leave too few vertices to form a closed outline.
		if (count < 3) {
			return;
		}

		final double[] near = new double[count * 2];
		final double[] far = new double[count * 2];
		final boolean[] valid = new boolean[count];
		final Vector4f scratch = new Vector4f();
		for (int i = 0; i < count; i++) {
			final int vertex = i * stride;
			valid[i] = capPoint(inverse, current, outline.x(vertex), outline.y(vertex), depths[0], scratch, near, i)
					&& capPoint(inverse, current, outline.x(vertex), outline.y(vertex), depths[1], scratch, far, i);
		}

		final int colour = mask.op() == MaskOp.ADD ? ADD_COLOR : SUBTRACT_COLOR;
		// Keeps the RGB and sets alpha to 0x66. Disabled masks draw their near cap in this dim
		// colour too.
		final int capColour = (colour & 0xFFFFFF) | FAR_CAP_ALPHA;
		final int maskedColour = mask.enabled() ? colour : capColour;

		for (int i = 0; i < count; i++) {
			final int next = (i + 1) % count;
			// An edge is skipped if either end could not be projected, which leaves gaps rather
			// than lines drawn toward invalid points.
			if (!valid[i] || !valid[next]) {
				continue;
			}
			line(graphics, near[i * 2], near[i * 2 + 1], near[next * 2], near[next * 2 + 1], maskedColour);
			line(graphics, far[i * 2], far[i * 2 + 1], far[next * 2], far[next * 2 + 1], capColour);
			if (i % CONNECTOR_STRIDE == 0) {
				line(graphics, near[i * 2], near[i * 2 + 1], far[i * 2], far[i * 2 + 1], capColour);
			}
		}
	}

	/** The nearest and farthest NDC depths the object's bounds occupy along the mask's sight line. */
	private static float[] capDepths(final Matrix4f localToClip, final MeshBounds bounds) {
		float minZ = Float.POSITIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		final Vector4f clip = new Vector4f();
		for (final Vector3f corner : bounds.corners()) {
			localToClip.transform(clip.set(corner.x(), corner.y(), corner.z(), 1.0f));
			// Corners behind the eye can't be projected; the rest still carry real depths.
			if (clip.w <= 0.0f) {
				continue;
			}
			final float z = clip.z / clip.w;
			minZ = Math.min(minZ, z);
			maxZ = Math.max(maxZ, z);
		}
		// Returns null when every corner lies behind the eye, because then there is no depth range
		// to draw.
		return minZ <= maxZ ? new float[]{minZ, maxZ} : null;
	}

	/**
	 * Unprojects an NDC point at a cap depth and reprojects it to screen space with the current
	 * camera; false when unprojectable.
	 */
	private static boolean capPoint(final Matrix4f inverse, final Matrix4f current,
			final float ndcX, final float ndcY, final float ndcZ,
			final Vector4f scratch, final double[] out, final int index) {
		inverse.transform(scratch.set(ndcX, ndcY, ndcZ, 1.0f));
		// Guards the perspective divide after unprojection.
		if (scratch.w == 0.0f) {
			return false;
		}
		current.transform(scratch.set(scratch.x / scratch.w, scratch.y / scratch.w, scratch.z / scratch.w, 1.0f));
		// Points behind the current camera would project mirrored, so they are rejected.
		if (scratch.w <= 0.0f) {
			return false;
		}
		// This is the inverse of the pixel-to-NDC mapping in MaskController.commit, with the y
		// axis flipped back.
		out[index * 2] = (scratch.x / scratch.w * 0.5 + 0.5) * CameraSnapshot.viewportWidth();
		out[index * 2 + 1] = (0.5 - scratch.y / scratch.w * 0.5) * CameraSnapshot.viewportHeight();
		return true;
	}

	/** Draws one line as an axis-aligned strip under a rotated pose. */
	private static void line(final GuiGraphicsExtractor graphics, final double fromX, final double fromY,
			final double toX, final double toY, final int colour) {
		// Very distant endpoints, such as near-eye projections, would produce huge strips, so
		// those segments are dropped.
		if (isOffScreen(fromX, fromY) || isOffScreen(toX, toY)) {
			return;
		}
		final double deltaX = toX - fromX;
		final double deltaY = toY - fromY;
		final int length = (int) Math.round(Math.sqrt(deltaX * deltaX + deltaY * deltaY));
		// Segments that round to zero pixels are skipped.
		if (length < 1) {
			return;
		}
		final Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate((float) fromX, (float) fromY);
		pose.rotate((float) Math.atan2(deltaY, deltaX));
		// The fill runs along the rotated x axis from the start point, so the strip is length by
		// LINE_THICKNESS pixels.
		graphics.fill(0, 0, length, LINE_THICKNESS, colour);
		pose.popMatrix();
	}

	private static boolean isOffScreen(final double x, final double y) {
		return x < -OFF_SCREEN_MARGIN || x > CameraSnapshot.viewportWidth() + OFF_SCREEN_MARGIN
				|| y < -OFF_SCREEN_MARGIN || y > CameraSnapshot.viewportHeight() + OFF_SCREEN_MARGIN;
	}

}
