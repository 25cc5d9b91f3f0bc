package pribevo.ots.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import pribevo.ots.Ots;
import pribevo.ots.client.io.ImagesFolder;
import pribevo.ots.client.worker.OtsWorkers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads image files asynchronously (via {@link OtsWorkers#submitStandalone}) and uploads them as
 * dynamic textures for the asset browser. A thumbnail is requested with {@link #request} and
 * returns empty until its texture is ready; callers polling from a redraw get the real thumbnail
 * as soon as it finishes loading. Results are keyed by the relative image path.
 */
public final class ImageThumbnailCache {
    /**
     * Every path is in at most one state: loaded, loading or failed. Failed paths are never
     * retried for as long as the class is loaded.
     */
    private static final Map<String, Thumbnail> LOADED = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private ImageThumbnailCache() {
    }

    /**
     * A registered texture plus its native pixel dimensions, so callers can preserve the image's
     * aspect ratio.
     */
    public record Thumbnail(Identifier identifier, int width, int height) {
    }

    /** Returns the thumbnail if it is ready, otherwise starts loading it and returns empty. */
    public static Optional<Thumbnail> request(String relativePath) {
        Thumbnail thumbnail = LOADED.get(relativePath);
        if (thumbnail != null) {
            return Optional.of(thumbnail);
        }
        // The failed check comes first so a failed path does not start a new load; add() returning
        // false means a load is already running, so each path is loaded once.
        if (!FAILED.contains(relativePath) && LOADING.add(relativePath)) {
            load(relativePath);
        }
        return Optional.empty();
    }

    private static void load(String relativePath) {
        Path path = ImagesFolder.resolve(relativePath);
        // Reading happens on a worker; onLoaded receives the decoded image, or null when both
        // decoders failed.
        OtsWorkers.submitStandalone("Load thumbnail", () -> readSafely(path), image -> onLoaded(relativePath, image));
    }

    /** Reads and decodes an image, returning {@code null} when it cannot be read or decoded. */
    private static NativeImage readSafely(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            // An IOException here also covers formats NativeImage cannot decode, which is why the
            // catch tries ImageIO instead of failing at once.
            return NativeImage.read(in);
        } catch (IOException e) {
            // Fall back to ImageIO to read anything NativeImage cannot.
            NativeImage fallback = readWithImageIo(path);
            if (fallback == null) {
                // The warning is only logged when the fallback also fails, and it carries the
                // first decoder's exception.
                Ots.LOGGER.warn("Failed to decode thumbnail {}", path, e);
            }
            return fallback;
        }
    }

    /** Decodes via ImageIO into a NativeImage, or {@code null} if unsupported or unreadable. */
    private static NativeImage readWithImageIo(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            BufferedImage buffered = ImageIO.read(in);
            // ImageIO returns null rather than throwing when no reader supports the format.
            if (buffered == null) {
                return null;
            }
            int width = buffered.getWidth();
            int height = buffered.getHeight();
            NativeImage image = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // This copies pixel by pixel, so its cost grows with the full image size, not
                    // the thumbnail size.
                    image.setPixel(x, y, buffered.getRGB(x, y));
                }
            }
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    private static void onLoaded(String relativePath, NativeImage image) {
        // The path leaves the loading set before being marked failed or loaded, so it is never in
        // two sets at once.
        LOADING.remove(relativePath);
        if (image == null) {
            FAILED.add(relativePath);
            return;
        }
        // The counter, not the path, names the texture, so paths with characters that are invalid
        // in an identifier still register.
        Identifier id = Identifier.fromNamespaceAndPath("ots", "thumbnail/" + NEXT_ID.getAndIncrement());
        // Every thumbnail registers under a fresh, unique id.
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
        LOADED.put(relativePath, new Thumbnail(id, image.getWidth(), image.getHeight()));
    }
}
