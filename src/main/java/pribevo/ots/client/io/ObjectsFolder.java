/*
 * Saves objects as .json files in a folder under the game directory. write turns the object name
 * into a file name through LibraryFileNames, picks the first free numbered name, writes the JSON,
 * and returns the path relative to the folder with '/' separators. listObjectFiles walks the
 * folder and returns every .json file's relative path, sorted. resolve and isValidObjectPath map a
 * relative name back to a regular file inside the folder.
 */
package pribevo.ots.client.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/** Saved objects as JSON files under {@code ots/objects}. */
public final class ObjectsFolder {
    public static final String OBJECT_EXTENSION = ".json";

    private ObjectsFolder() {}

    public static void init() {
        try {
            Files.createDirectories(directory());
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to create the objects folder at {}", directory(), e);
        }
    }

    public static Path directory() {
        return Platform.get().gameDir().resolve("ots").resolve("objects");
    }

    public static Path resolve(String fileName) {
        return directory().resolve(fileName).normalize();
    }

    public static boolean isValidObjectPath(Path path) {
        return path.startsWith(directory()) && Files.isRegularFile(path);
    }

    /**
     * Writes the JSON, numbering clashes like the other folders. Returns the path relative to
     * the folder.
     */
    public static String write(String objectName, String json) throws IOException {
        Path directory = directory();
        Files.createDirectories(directory);

        // Sanitising replaces "/" and "\" with "_", so "a/b" becomes "a_b" and cannot create a
        // subfolder. A name that ends up empty becomes "object".
        String baseName = LibraryFileNames.sanitise(objectName, "object");

        Path destination = directory.resolve(baseName + OBJECT_EXTENSION);
        // Saving "chair" twice gives "chair.json" and then "chair (1).json", so saves never
        // overwrite.
        for (int index = 1; Files.exists(destination); index++) {
            destination = directory.resolve(baseName + " (" + index + ")" + OBJECT_EXTENSION);
        }

        Files.writeString(destination, json);
        return directory.relativize(destination).toString().replace('\\', '/');
    }

    /** Object files under the folder as paths relative to it, sorted. */
    public static List<String> listObjectFiles() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        // Walk the folder so files nested in subfolders count.
        try (Stream<Path> walk = Files.walk(directory)) {
            List<String> files = new ArrayList<>();
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(OBJECT_EXTENSION))
                    .map(path -> directory.relativize(path).toString().replace('\\', '/'))
                    .forEach(files::add);
            Collections.sort(files);
            return files;
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to list the objects folder at {}", directory, e);
            return Collections.emptyList();
        }
    }
}
