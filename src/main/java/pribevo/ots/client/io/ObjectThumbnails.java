package pribevo.ots.client.io;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import pribevo.ots.core.thumbnail.ThumbnailImage;

/**
 * Where an object's saved thumbnail lives: a PNG beside its JSON, in the same folder with the
 * same name.
 */
public final class ObjectThumbnails {
    /** Edge length of the stored square thumbnail. */
    public static final int SAVED_SIZE = 128;

    private static final String PNG_EXTENSION = ".png";

    private ObjectThumbnails() {}

    /** The thumbnail's path for an object JSON, inside the objects folder. */
    public static Path pathFor(String objectFileName) {
        // The extension check ignores case, so "Chair.JSON" maps to "Chair.png".
        String baseName = objectFileName.toLowerCase(Locale.ROOT).endsWith(ObjectsFolder.OBJECT_EXTENSION)
                ? objectFileName.substring(0, objectFileName.length() - ObjectsFolder.OBJECT_EXTENSION.length())
                : objectFileName;
        // Resolving through ObjectsFolder keeps the thumbnail beside the JSON, including in nested
        // subfolders.
        return ObjectsFolder.resolve(baseName + PNG_EXTENSION);
    }

    public static void write(String objectFileName, ThumbnailImage image) throws IOException {
        Path path = pathFor(objectFileName);
        Files.createDirectories(path.getParent());
        // The image is assumed square; size() sets both the width and the height.
        try (NativeImage nativeImage = new NativeImage(image.size(), image.size(), false)) {
            for (int y = 0; y < image.size(); y++) {
                for (int x = 0; x < image.size(); x++) {
                    nativeImage.setPixel(x, y, image.pixel(x, y));
                }
            }
            nativeImage.writeToFile(path);
        }
    }

    /** The stored thumbnail as a native image, or {@code null} when the object has none.
     *  The caller closes it. */
    public static NativeImage read(String objectFileName) throws IOException {
        Path path = pathFor(objectFileName);
        // A missing thumbnail gives null rather than an exception, so objects without one still
        // load.
        if (!ObjectsFolder.isValidObjectPath(path)) {
            return null;
        }
        try (InputStream input = Files.newInputStream(path)) {
            // The stream is closed here, but the returned image belongs to the caller.
            return NativeImage.read(input);
        }
    }
}
