package pribevo.ots.core.importer;

import pribevo.ots.core.mesh.OtsMesh;

/**
 * Imports {@code .glb} (binary glTF 2.0) files into OTS meshes.
 *
 * <p>Parsing is split into three focused components:
 * <ul>
 * <li>{@link GlbReader} frames the binary container (magic, version, chunks).</li>
 * <li>{@link GltfDocument} parses the JSON chunk and resolves buffer data.</li>
 * <li>{@link GltfAccessors} decodes accessor data (float attributes and
 *     indices across component types, normalisation, strides and buffer views).</li>
 * </ul>
 * {@link GltfMeshBuilder} assembles the resulting document into an
 * {@link OtsMesh}. Only embedded buffers are supported ({@code data:} URIs or
 * the binary chunk), and sparse accessors are rejected.</p>
 */
public final class GlbImporter {

    private GlbImporter() {
    }

    /**
     * Imports a GLB into an OTS mesh.
     *
     * @param fileData the raw bytes of the {@code .glb} file
     * @return the imported mesh
     * @throws GltfImportException if the file is malformed or unsupported
     */
    public static OtsMesh importGlb(byte[] fileData) throws GltfImportException {
        // Framing is validated first, so a truncated file or one without the magic fails before
        // any JSON is parsed.
        GlbReader.GlbChunks chunks = GlbReader.read(fileData);
        // The binary chunk may be null when the file has none; parse accepts that and only fails
        // if buffer 0 then has no uri.
        GltfDocument document = GltfDocument.parse(chunks.json(), chunks.binary());
        // The document holds both the JSON and the resolved buffer bytes, so the builder needs no
        // further access to the file.
        return GltfMeshBuilder.build(document);
    }
}
