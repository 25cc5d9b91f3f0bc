package pribevo.ots.client.scene.persist;

import java.nio.file.Path;
import java.util.Map;

import pribevo.ots.Ots;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.SourceImport;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.platform.Platform;

/**
 * Rebuilds live {@link SceneObject}s from a save and re-imports their source files. A missing
 * or unreadable source flags the object rather than failing, and a save from another mod
 * version is noted on the object.
 */
public final class SceneRestorer {
    private SceneRestorer() {
    }

    /** Adds every object in the save to the live scene and starts re-importing its sources. */
    public static void restore(SceneFileDto file) {
        String currentVersion = Platform.get().modVersion();
        int missingCount = 0;
        for (SceneFileDto.SceneObjectDto dto : file.objects()) {
            SceneObject object = SceneCodec.fromDto(dto);
            // A save with no version recorded is treated as current; only a differing version is
            // noted on the object.
            if (dto.modVersion() != null && !dto.modVersion().equals(currentVersion)) {
                object.setLoadedFromVersion(dto.modVersion());
            }
            // The object is added even when its source cannot be found, so it stays visible and
            // flagged.
            OtsClientState.addObject(object);
            if (!startSourceImport(object)) {
                missingCount++;
            }
        }
        Telemetry.emit("mod_scene_restore", Map.of(
                "object_count", file.objects().size(),
                "missing_source_count", missingCount));
    }

    /**
     * Resolves and imports the object's source on a worker, then attaches the geometry. A
     * missing or unreadable source flags the object instead of failing. Returns whether a
     * re-import was started.
     */
    public static boolean startSourceImport(SceneObject object) {
        String sourcePath = object.sourcePath();
        // A missing path or one outside the import folder flags the object and starts no worker.
        Path path = sourcePath == null ? null : ImportFolder.resolve(sourcePath);
        if (path == null || !ImportFolder.isValidImportPath(path)) {
            object.setSourceMissing(true);
            return false;
        }
        OtsWorkers.submitStandalone("Restoring '" + object.name() + "'", () -> {
            try {
                // Any exception becomes a null result, which the callback below turns into the
                // missing-source flag.
                return SourceImport.read(sourcePath, path);
            } catch (Exception e) {
                Ots.LOGGER.error("Failed to restore '{}' from {}", object.name(), path, e);
                return null;
            }
        }, source -> {
            // This callback handles both outcomes, so the manager screen refreshes after success
            // and after failure.
            if (source == null) {
                object.setSourceMissing(true);
            } else if (source.isSplat()) {
                object.attachSplats(source.splats(), sourcePath);
            } else {
                object.attachMesh(source.mesh(), sourcePath);
            }
            ObjectManagerScreenController.refreshIfShowing(object);
        });
        return true;
    }
}
