package pribevo.ots.core.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A parsed glTF JSON document plus the resolved binary buffers. Provides
 * accessors for the JSON, buffers, buffer views and accessors that the
 * importer builds on.
 */
public final class GltfDocument {
    public final JsonObject root;
    private final byte[][] buffers;

    private GltfDocument(JsonObject root, byte[][] buffers) {
        this.root = root;
        this.buffers = buffers;
    }

    /**
     * Parses a glTF JSON document, resolving each buffer to bytes. Embedded
     * buffers must use {@code data:} URIs; the (optional) GLB binary chunk backs
     * buffer 0 when it has no {@code uri}. External files are not supported.
     *
     * @throws GltfImportException if required extensions are unsupported or a
     *         buffer cannot be resolved
     */
    public static GltfDocument parse(byte[] json, byte[] embeddedBinary) throws GltfImportException {
        JsonObject root;
        try {
            // Gson failures are RuntimeExceptions, including a top level that is not an object;
            // they are wrapped so that callers see only the checked exception.
            root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new GltfImportException("Could not parse glTF JSON: " + e.getMessage());
        }

        // Any required extension causes a rejection, since none are implemented here; optional
        // extensions in extensionsUsed are ignored.
        rejectUnsupportedExtensions(root);

        // A document without buffers is accepted and gets an empty buffer array.
        JsonArray bufferDefs = root.has("buffers") ? root.getAsJsonArray("buffers") : new JsonArray();
        byte[][] buffers = new byte[bufferDefs.size()][];
        for (int i = 0; i < bufferDefs.size(); i++) {
            JsonObject bufferDef = bufferDefs.get(i).getAsJsonObject();
            if (bufferDef.has("uri")) {
                // A uri takes precedence over the binary chunk, even for buffer 0.
                buffers[i] = decodeDataUri(bufferDef.get("uri").getAsString(), "buffer " + i);
            } else if (i == 0 && embeddedBinary != null) {
                buffers[i] = embeddedBinary;
            } else {
                throw new GltfImportException("Buffer " + i + " has no data (external file references are not supported).");
            }
        }
        return new GltfDocument(root, buffers);
    }

    private static void rejectUnsupportedExtensions(JsonObject root) throws GltfImportException {
        if (!root.has("extensionsRequired")) {
            return;
        }
        JsonArray required = root.getAsJsonArray("extensionsRequired");
        if (required.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (JsonElement element : required) {
            names.add(element.getAsString());
        }
        throw new GltfImportException("This GLB requires unsupported extensions: " + String.join(", ", names) + ".");
    }

    /**
     * Decodes a base64 {@code data:} URI into its raw bytes.
     *
     * @throws GltfImportException if the URI is not an embedded base64 payload
     */
    public static byte[] decodeDataUri(String uri, String description) throws GltfImportException {
        int comma = uri.indexOf(',');
        // The ";base64" marker must appear in the media-type part before the first comma, so a
        // plain-text data URI is rejected.
        if (!uri.startsWith("data:") || comma < 0 || !uri.substring(0, comma).contains(";base64")) {
            throw new GltfImportException("Only embedded (base64) data is supported for " + description + ".");
        }
        try {
            // The basic decoder is used, so URL-safe characters or embedded whitespace cause an
            // IllegalArgumentException.
            return Base64.getDecoder().decode(uri.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new GltfImportException("Could not decode base64 data for " + description + ": " + e.getMessage());
        }
    }

    /** Returns the resolved bytes of buffer {@code index}. */
    public byte[] buffer(int index) {
        // There is no range check; an invalid index throws ArrayIndexOutOfBoundsException instead
        // of GltfImportException.
        return buffers[index];
    }

    /** Returns the JSON object of buffer view {@code index}. */
    public JsonObject bufferView(int index) {
        // This assumes the bufferViews array exists; otherwise Gson returns null and the call
        // throws a runtime exception.
        return root.getAsJsonArray("bufferViews").get(index).getAsJsonObject();
    }

    /** Returns the JSON object of accessor {@code index}. */
    public JsonObject accessor(int index) {
        return root.getAsJsonArray("accessors").get(index).getAsJsonObject();
    }

    /** Returns a copy of the bytes backing buffer view {@code index}. */
    public byte[] bufferViewBytes(int bufferViewIndex) throws GltfImportException {
        JsonObject view = bufferView(bufferViewIndex);
        int bufferIndex = view.get("buffer").getAsInt();
        int byteOffset = view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0;
        int byteLength = view.get("byteLength").getAsInt();
        byte[] buffer = buffer(bufferIndex);
        // copyOfRange would pad with zeros where the end lies past the buffer, so such a view is
        // rejected; it throws itself only when the start is out of range.
        if ((long) byteOffset + byteLength > buffer.length) {
            throw new GltfImportException("Buffer view " + bufferViewIndex + " runs past the end of buffer " + bufferIndex + ".");
        }
        return Arrays.copyOfRange(buffer, byteOffset, byteOffset + byteLength);
    }
}
