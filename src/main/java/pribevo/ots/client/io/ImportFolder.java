/*
 * Keeps user-supplied .glb and .splat source files in a folder under the game directory. init
 * creates the folder, importFile copies a file in under a free name, and listImportFiles walks the
 * folder to find importable files. Both return paths relative to the folder with '/' separators.
 * resolve and isValidImportPath turn such a relative name back into an absolute path and check
 * that it is a regular file inside the folder.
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

/** Loose source files the user imports, kept under {@code ots/models}. */
public final class ImportFolder {
    public static final String GLB_EXTENSION = ".glb";
    public static final String SPLAT_EXTENSION = ".splat";

    private ImportFolder() {}

    /** Whether the file is a splat capture, decided by its extension. */
    public static boolean isSplatPath(String fileName) {
        // Lowercasing with Locale.ROOT lets "SCENE.SPLAT" match without the user's locale changing
        // how letters are cased.
        return fileName.toLowerCase(Locale.ROOT).endsWith(SPLAT_EXTENSION);
    }

    public static void init() {
        try {
            Files.createDirectories(directory());
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to create the import folder at {}", directory(), e);
        }
    }

    public static Path directory() {
        return Platform.get().gameDir().resolve("ots").resolve("models");
    }

    public static Path resolve(String fileName) {
        // normalize collapses "." and ".." segments, so the prefix check in isValidImportPath sees
        // where the name really points.
        return directory().resolve(fileName).normalize();
    }

    public static boolean isValidImportPath(Path path) {
        // Path.startsWith compares whole name elements rather than characters, so a sibling folder
        // such as "models2" does not count as inside.
        return path.startsWith(directory()) && Files.isRegularFile(path);
    }

    /**
     * Copies the file into the folder, keeping its name and numbering clashes, and returns the
     * path relative to the folder.
     */
    public static String importFile(Path source) throws IOException {
        Path directory = directory();
        // The folder is created again here in case init failed or the folder was removed later.
        Files.createDirectories(directory);

        String fileName = source.getFileName().toString();
        // lastIndexOf splits "a.b.glb" into base "a.b" and extension ".glb". A name with no dot
        // gets an empty extension, so numbers go at its end.
        int dot = fileName.lastIndexOf('.');
        String base = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot >= 0 ? fileName.substring(dot) : "";

        Path destination = directory.resolve(fileName);
        // Tries "scene.glb", then "scene (1).glb", "scene (2).glb" and so on until a name is free,
        // so an existing file is never overwritten.
        for (int index = 1; Files.exists(destination); index++) {
            destination = directory.resolve(base + " (" + index + ")" + extension);
        }

        Files.copy(source, destination);
        return directory.relativize(destination).toString().replace('\\', '/');
    }

    /** Importable files under the folder as paths relative to it, sorted. */
    public static List<String> listImportFiles() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        // Walk the folder so files nested in subfolders count.
        try (Stream<Path> walk = Files.walk(directory)) {
            List<String> files = new ArrayList<>();
            walk.filter(Files::isRegularFile)
                    .filter(path -> isImportable(path.getFileName().toString()))
                    .map(path -> directory.relativize(path).toString().replace('\\', '/'))
                    .forEach(files::add);
            // The list is sorted in plain String order, which is case-sensitive, so "B.glb" comes
            // before "a.glb".
            Collections.sort(files);
            return files;
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to list the import folder at {}", directory, e);
            return Collections.emptyList();
        }
    }

    private static boolean isImportable(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(GLB_EXTENSION) || lower.endsWith(SPLAT_EXTENSION);
    }
}
