package pribevo.ots.core.importer;

/** Thrown when a glTF/GLB file cannot be imported (malformed data or unsupported features). */
public final class GltfImportException extends Exception {
    /**
     * Only a message is carried, so the wrapped parse and decode errors keep their text but lose
     * their cause.
     */
    public GltfImportException(String message) {
        super(message);
    }
}
