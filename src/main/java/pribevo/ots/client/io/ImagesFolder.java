package pribevo.ots.client.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/** Loose image files the user imports, kept under {@code ots/images}. */
public final class ImagesFolder {
    /**
     * Matched against the lower-cased file name, so entries here must stay lower case and keep
     * their leading dot.
     */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(".png", ".jpg", ".jpeg", ".webp");

    private ImagesFolder() {}

    public static void init() {
        try {
            Files.createDirectories(directory());
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to create the images folder at {}", directory(), e);
        }
    }

    public static Path directory() {
        return Platform.get().gameDir().resolve("ots").resolve("images");
    }

    public static Path resolve(String fileName) {
        return directory().resolve(fileName).normalize();
    }

    /**
     * Expects an already normalized path such as one from resolve; a raw "../" path could still
     * start with the folder prefix.
     */
    public static boolean isValidImagePath(Path path) {
        return path.startsWith(directory()) && Files.isRegularFile(path);
    }

    public static boolean hasImageExtension(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return IMAGE_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * Imports an image so it lives in this folder, returning the path relative to the folder.
     * Files already inside the folder are referenced in place; anything else is copied in,
     * reusing an already-imported copy when the bytes match so re-importing does not pile up
     * duplicates.
     */
    public static String ensureImported(Path source) throws IOException {
        Path normalizedSource = source.toAbsolutePath().normalize();
        Path directory = directory();
        if (normalizedSource.startsWith(directory)) {
            // Separators become forward slashes so stored names read the same on every platform.
            return directory.relativize(normalizedSource).toString().replace('\\', '/');
        }

        // Only a same-named file is checked, so a matching copy under another name is not found
        // and the image is copied again.
        Path existingCopy = directory.resolve(normalizedSource.getFileName().toString());
        if (Files.isRegularFile(existingCopy)
                && Files.mismatch(existingCopy, normalizedSource) == -1L) {
            return directory.relativize(existingCopy).toString().replace('\\', '/');
        }

        // A same-named file with different bytes falls through to importFile, which numbers the
        // new copy.
        return importFile(normalizedSource);
    }

    /**
     * Copies an image into the folder, keeping its file name and numbering clashes, and returns
     * the path relative to the folder.
     */
    public static String importFile(Path source) throws IOException {
        Path directory = directory();
        Files.createDirectories(directory);

        String fileName = source.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot >= 0 ? fileName.substring(dot) : "";

        Path destination = directory.resolve(fileName);
        // Clashes are numbered from 1 until a free name is found: "cat.png" then "cat (1).png",
        // "cat (2).png".
        for (int index = 1; Files.exists(destination); index++) {
            destination = directory.resolve(base + " (" + index + ")" + extension);
        }

        // The check and the copy are separate steps, so a file created in between makes copy throw
        // rather than overwrite.
        Files.copy(source, destination);
        return directory.relativize(destination).toString().replace('\\', '/');
    }

    /** Image files under the folder as paths relative to it, sorted. */
    public static List<String> listImageFiles() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        // The walk is closed by try-with-resources so its directory handles are released.
        try (Stream<Path> walk = Files.walk(directory)) {
            List<String> files = new ArrayList<>();
            walk.filter(Files::isRegularFile)
                    .filter(path -> hasImageExtension(path.getFileName().toString()))
                    .map(path -> directory.relativize(path).toString().replace('\\', '/'))
                    .forEach(files::add);
            // Sorting makes the order independent of how the file system returns entries.
            Collections.sort(files);
            return files;
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to list the images folder at {}", directory, e);
            return Collections.emptyList();
        }
    }
}
