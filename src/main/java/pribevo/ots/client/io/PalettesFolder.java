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

/** Saved material palettes as loose JSON files under {@code ots/palettes}. */
public final class PalettesFolder {
    public static final String PALETTE_EXTENSION = ".json";

    private PalettesFolder() {}

    public static void init() {
        try {
            Files.createDirectories(directory());
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to create the palettes folder at {}", directory(), e);
        }
    }

    public static Path directory() {
        return Platform.get().gameDir().resolve("ots").resolve("palettes");
    }

    public static Path resolve(String fileName) {
        return directory().resolve(fileName).normalize();
    }

    public static boolean isValidPalettePath(Path path) {
        return path.startsWith(directory()) && Files.isRegularFile(path);
    }

    /**
     * Gives the unnumbered name only; write may store the palette as "name (1).json" instead.
     */
    public static String fileNameFor(String paletteName) {
        return LibraryFileNames.sanitise(paletteName, "palette") + PALETTE_EXTENSION;
    }

    /**
     * Checks only the unnumbered name, so numbered copies do not count.
     */
    public static boolean exists(String paletteName) {
        return Files.isRegularFile(resolve(fileNameFor(paletteName)));
    }

    /**
     * Writes the JSON under the palette's sanitised name. An existing file with that name is
     * replaced when {@code overwrite} is set; otherwise the new file is numbered ("name (1)").
     * Returns the path relative to the folder.
     */
    public static String write(String paletteName, String json, boolean overwrite) throws IOException {
        Path directory = directory();
        Files.createDirectories(directory);

        String baseName = LibraryFileNames.sanitise(paletteName, "palette");

        // With overwrite set, the existing "name.json" is replaced in place and no number is
        // added.
        Path destination = directory.resolve(baseName + PALETTE_EXTENSION);
        if (!overwrite) {
            // Without overwrite, clashes are numbered from 1: "Warm.json" then "Warm (1).json".
            for (int index = 1; Files.exists(destination); index++) {
                destination = directory.resolve(baseName + " (" + index + ")" + PALETTE_EXTENSION);
            }
        }

        Files.writeString(destination, json);
        return directory.relativize(destination).toString().replace('\\', '/');
    }

    /** Palette files under the folder as paths relative to it, sorted. */
    public static List<String> listPaletteFiles() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            List<String> files = new ArrayList<>();
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(PALETTE_EXTENSION))
                    .map(path -> directory.relativize(path).toString().replace('\\', '/'))
                    .forEach(files::add);
            Collections.sort(files);
            return files;
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to list the palettes folder at {}", directory, e);
            return Collections.emptyList();
        }
    }

    /** Removes a saved palette from disk, returning whether it did. A failure is logged and
     *  reported as {@code false}. */
    public static boolean delete(String fileName) {
        // fileName is the relative path as listed, and may include a subfolder.
        Path path = resolve(fileName);
        // Only regular files inside the folder are deleted; a ".." path that leaves it after
        // normalizing is refused.
        if (!isValidPalettePath(path)) {
            return false;
        }
        try {
            Files.delete(path);
            return true;
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to delete the saved palette at {}", path, e);
            return false;
        }
    }
}
