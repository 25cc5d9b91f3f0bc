package pribevo.ots.client.api;

/** An OTS API call that failed: a non-2xx response or a malformed payload. */
public class OtsApiException extends RuntimeException {
    /**
     * This is unchecked, so callers must catch `Exception` to cover it.
     */
    public OtsApiException(String message) {
        super(message);
    }
}
