package pribevo.ots.core.importer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the binary container framing of a {@code .glb} (glTF 2.0) file: the
 * 12-byte header followed by the JSON and binary chunks.
 */
public final class GlbReader {
    private static final int MAGIC = 0x46546C67; // "glTF"
    private static final int CHUNK_TYPE_JSON = 0x4E4F534A; // "JSON"
    private static final int CHUNK_TYPE_BIN = 0x004E4942; // "BIN\0"

    private GlbReader() {
    }

    /** The raw JSON chunk and (optional) binary chunk of a GLB file. */
    public record GlbChunks(byte[] json, byte[] binary) {
    }

    /**
     * Parses the GLB framing of {@code data}.
     *
     * @throws GltfImportException if the file is truncated, not a glTF file,
     *         or uses an unsupported container version
     */
    public static GlbChunks read(byte[] data) throws GltfImportException {
        // The header is three 32-bit fields (magic, version, length), so anything shorter cannot
        // be read.
        if (data.length < 12) {
            throw new GltfImportException("File is too small to be a valid GLB.");
        }
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int magic = header.getInt();
        if (magic != MAGIC) {
            throw new GltfImportException("Not a GLB file (missing 'glTF' magic).");
        }
        int version = header.getInt();
        if (version != 2) {
            throw new GltfImportException("Unsupported GLB version " + version + " (only version 2 is supported).");
        }
        int totalLength = header.getInt();
        // The declared length may not exceed the bytes present, but the chunk loop below still
        // walks to the end of the array, not to totalLength.
        if (totalLength < 12 || totalLength > data.length) {
            throw new GltfImportException("GLB file is truncated.");
        }

        byte[] json = null;
        byte[] binary = null;
        // Each chunk starts with an 8-byte length and type; fewer trailing bytes are ignored
        // rather than rejected.
        while (header.remaining() >= 8) {
            int chunkLength = header.getInt();
            int chunkType = header.getInt();
            // A negative length would fail the array allocation, and an oversized one would
            // overrun the buffer, so both are reported as truncation.
            if (chunkLength < 0 || chunkLength > header.remaining()) {
                throw new GltfImportException("GLB chunk is truncated.");
            }
            byte[] chunkData = new byte[chunkLength];
            header.get(chunkData);
            if (chunkType == CHUNK_TYPE_JSON) {
                // If the same chunk type appears more than once, the last one wins.
                json = chunkData;
            } else if (chunkType == CHUNK_TYPE_BIN) {
                binary = chunkData;
            }
            // Unknown chunk types are ignored.
        }

        if (json == null) {
            throw new GltfImportException("GLB file has no JSON chunk.");
        }
        return new GlbChunks(json, binary);
    }
}
