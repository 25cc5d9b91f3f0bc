/*
 * Reads one source file into either a mesh or a splat cloud. read loads the whole file into memory
 * and hands it to parse. parse chooses the importer by file name and fills exactly one of the two
 * fields.
 */
package pribevo.ots.client.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import pribevo.ots.core.importer.GlbImporter;
import pribevo.ots.core.importer.GltfImportException;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatImporter;

/** One importable source file: either a mesh or a splat cloud, chosen by its extension. */
public record SourceImport(OtsMesh mesh, SplatCloud splats) {
    public static SourceImport read(String fileName, Path path) throws IOException, GltfImportException {
        return parse(fileName, Files.readAllBytes(path));
    }

    public static SourceImport parse(String fileName, byte[] data) throws GltfImportException {
        // Any name not ending in ".splat", in any case, goes to the GLB importer, including names
        // with other extensions.
        return ImportFolder.isSplatPath(fileName)
                ? new SourceImport(null, SplatImporter.importSplat(data))
                : new SourceImport(GlbImporter.importGlb(data), null);
    }

    public boolean isSplat() {
        // Only splats is tested, so a record built with both fields set reports itself as a splat.
        return splats != null;
    }
}
