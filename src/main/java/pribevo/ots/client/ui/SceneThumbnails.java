package pribevo.ots.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.thumbnail.GridThumbnails;
import pribevo.ots.core.thumbnail.ThumbnailImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Small preview textures of scene objects for the Object List.
 *
 * <p>Previews are rendered on a worker, one at a time, and cached against the block revision they
 * were built from.
 */
public final class SceneThumbnails {
	/** Edge length of a preview, in pixels. */
	public static final int SIZE = 24;

	private record Entry(Identifier texture, int revision) {
	}

	/** Keyed by object id. */
	private static final Map<Integer, Entry> CACHE = new HashMap<>();

	/**
	 * Allows only one build at a time; other requests are dropped and come back on the next
	 * texture call.
	 */
	private static boolean buildInFlight;
	/**
	 * Grows on each build, so texture ids are never reused, even for the same object.
	 */
	private static int nextTextureIndex;

	private SceneThumbnails() {
	}

	/**
	 * The preview of {@code object}, requesting a new one if its blocks changed since (or none exists yet).
	 */
	public static Optional<Identifier> texture(SceneObject object) {
		Entry cached = CACHE.get(object.id());
		// A stale preview is still returned below while its replacement builds.
		if (cached == null || cached.revision() != object.blockRevision()) {
			requestBuild(object);
		}
		return cached == null ? Optional.empty() : Optional.of(cached.texture());
	}

	public static void releaseAll() {
		for (Entry entry : CACHE.values()) {
			Minecraft.getInstance().getTextureManager().release(entry.texture());
		}
		CACHE.clear();
	}

	/** Drops one object's preview and frees its texture. */
	public static void release(int objectId) {
		Entry removed = CACHE.remove(objectId);
		if (removed != null) {
			Minecraft.getInstance().getTextureManager().release(removed.texture());
		}
	}

	private static void requestBuild(SceneObject object) {
		// Objects without valid blocks are never previewed.
		if (buildInFlight || !object.hasValidBlocks()) {
			return;
		}
		buildInFlight = true;
		int objectId = object.id();
		// The revision is captured now, so a preview finished after a later edit is stored as
		// stale and rebuilt.
		int revision = object.blockRevision();
		BlockMesh blocks = object.blocks();
		OtsWorkers.submitStandalone("Object preview", () -> render(blocks), image -> {
			// Cleared even on failure, otherwise no preview would ever build again.
			buildInFlight = false;
			if (image != null) {
				store(objectId, revision, image);
			}
		});
	}

	/** Runs on a worker; a failure yields no preview. */
	private static ThumbnailImage render(BlockMesh blocks) {
		try {
			return GridThumbnails.ofBlocks(blocks, SIZE);
		} catch (Exception e) {
			Ots.LOGGER.error("Failed to render an object list preview", e);
			return null;
		}
	}

	private static void store(int objectId, int revision, ThumbnailImage image) {
		// Replaces any earlier preview of the same object.
		release(objectId);
		// The texture manager owns these pixels once registered and frees them on release.
		NativeImage pixels = new NativeImage(image.size(), image.size(), false);
		for (int y = 0; y < image.size(); y++) {
			for (int x = 0; x < image.size(); x++) {
				pixels.setPixel(x, y, image.pixel(x, y));
			}
		}
		Identifier id = Identifier.fromNamespaceAndPath("ots", "scene_thumbnail/" + nextTextureIndex++);
		Minecraft.getInstance().getTextureManager().register(
			id,
			new DynamicTexture(() -> "ots scene thumbnail", pixels)
		);
		CACHE.put(objectId, new Entry(id, revision));
	}
}
