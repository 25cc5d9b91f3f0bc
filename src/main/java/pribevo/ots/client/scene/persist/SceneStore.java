package pribevo.ots.client.scene.persist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.platform.Platform;

/// Reads and writes scene files under `ots/scenes/` in the game directory, one per world.
public final class SceneStore {
    private SceneStore() {
    }

    /// Returns the contents of the stored scene file for `worldId`, or empty when none exists.
    public static Optional<String> read(String worldId) {
        Path file = fileFor(worldId);
        // A directory or missing file is treated the same as no saved scene.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readString(file));
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to read the scene file at {}", file, e);
            return Optional.empty();
        }
    }

    /// Writes `json` to the scene file for `worldId`, creating the directory on demand.
    public static void write(String worldId, String json) {
        Path file = fileFor(worldId);
        try {
            // The parent always exists here because fileFor resolves the file under the scenes
            // directory.
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            Ots.LOGGER.error("Failed to write the scene file at {}", file, e);
        }
    }

    private static Path fileFor(String worldId) {
        return Platform.get().gameDir()
            .resolve("ots")
            .resolve("scenes")
            .resolve(SceneWorldId.toFileName(worldId));
    }
}
