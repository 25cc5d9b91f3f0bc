package pribevo.ots.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import pribevo.ots.Ots;
import pribevo.ots.client.io.ObjectThumbnails;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * A small cache of library preview textures, shared between opens of the library. Previews are box filtered down to
 * the display size.
 */
public final class LibraryThumbnails {
    public static final int DISPLAY_SIZE = 96;

    /** Least recently used entries beyond this many are released. */
    private static final int MAX_CACHED = 64;

    /**
     * The third constructor argument turns on access order, so a get counts as a use and the entry
     * least recently shown is the one evicted.
     */
    private static final Map<String, Identifier> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Identifier> eldest) {
            // Only the one entry over the limit is dropped per put; its texture is released here
            // because the map alone would leave it registered.
            if (size() <= MAX_CACHED) {
                return false;
            }
            Minecraft.getInstance().getTextureManager().release(eldest.getValue());
            return true;
        }
    };

    /** Exports whose preview couldn't be read, so the read isn't retried every time they are shown. */
    private static final Set<String> WITHOUT_THUMBNAIL = new HashSet<>();

    /**
     * Grows for every load and is never reset, so a fresh identifier never collides with one
     * registered earlier, even after releaseAll.
     */
    private static int nextTextureIndex;

    private LibraryThumbnails() {
    }

    /** Returns the preview for an export, loading it on first ask, or empty when it has none to show. */
    public static Optional<Identifier> texture(String objectFileName) {
        Identifier cached = CACHE.get(objectFileName);
        if (cached != null) {
            return Optional.of(cached);
        }
        if (WITHOUT_THUMBNAIL.contains(objectFileName)) {
            return Optional.empty();
        }

        // A failed read is remembered below, so a broken export is read once until it is
        // invalidated or everything is released.
        Identifier loaded = load(objectFileName);
        if (loaded == null) {
            WITHOUT_THUMBNAIL.add(objectFileName);
            return Optional.empty();
        }
        CACHE.put(objectFileName, loaded);
        return Optional.of(loaded);
    }

    /** Drops one entry so its preview is read again on the next ask. */
    public static void invalidate(String objectFileName) {
        Identifier thumbnail = CACHE.remove(objectFileName);
        if (thumbnail != null) {
            Minecraft.getInstance().getTextureManager().release(thumbnail);
        }
        WITHOUT_THUMBNAIL.remove(objectFileName);
    }

    /** Releases every cached texture and forgets which exports had no preview. */
    public static void releaseAll() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Identifier thumbnail : CACHE.values()) {
            textures.release(thumbnail);
        }
        CACHE.clear();
        WITHOUT_THUMBNAIL.clear();
    }

    private static Identifier load(String objectFileName) {
        // Declared outside the try so the finally block can close the full size image on every
        // path; only the filtered copy is kept by the texture.
        NativeImage thumbnail = null;
        try {
            thumbnail = ObjectThumbnails.read(objectFileName);
            if (thumbnail == null) {
                return null;
            }

            NativeImage display = boxFiltered(thumbnail, DISPLAY_SIZE);
            Identifier id = Identifier.fromNamespaceAndPath("ots", "library_thumbnail/" + nextTextureIndex++);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "ots library thumbnail", display));
            return id;
        } catch (Exception e) {
            Ots.LOGGER.error("Failed to load the preview for '{}'", objectFileName, e);
            return null;
        } finally {
            if (thumbnail != null) {
                thumbnail.close();
            }
        }
    }

    /** An alpha-weighted box filter, so transparent pixels don't tint the colour of the edges. */
    private static NativeImage boxFiltered(NativeImage source, int size) {
        NativeImage out = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            // Each output row covers source rows [sy0, sy1); e.g. a 256 high source at size 96
            // gives row 1 the span 2 to 5.
            int sy0 = y * source.getHeight() / size;
            // When the source is smaller than the display size, the span would be empty, so at
            // least one source row is taken.
            int sy1 = Math.max(sy0 + 1, (y + 1) * source.getHeight() / size);
            for (int x = 0; x < size; x++) {
                int sx0 = x * source.getWidth() / size;
                int sx1 = Math.max(sx0 + 1, (x + 1) * source.getWidth() / size);

                long a = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        int color = source.getPixel(sx, sy);
                        // Unsigned shift, so alpha reads 0 to 255 even when the top bit is set.
                        long pixelAlpha = color >>> 24;
                        a += pixelAlpha;
                        // Colour is weighted by alpha, so fully transparent pixels add nothing to
                        // the average.
                        r += ((color >> 16) & 0xFF) * pixelAlpha;
                        g += ((color >> 8) & 0xFF) * pixelAlpha;
                        b += (color & 0xFF) * pixelAlpha;
                    }
                }

                int count = (sy1 - sy0) * (sx1 - sx0);
                final int color;
                // All pixels transparent: the result is transparent black, which also avoids
                // dividing by zero.
                if (a == 0) {
                    color = 0;
                } else {
                    // Alpha is averaged over all pixels in the box, colour only over their alpha,
                    // e.g. one opaque red and one clear pixel give alpha 127 and pure red.
                    color = (int) ((a / count << 24) | (r / a << 16) | (g / a << 8) | (b / a));
                }
                out.setPixel(x, y, color);
            }
        }
        return out;
    }
}
