package pribevo.ots.client.api;

/**
 * The backend rejected our session (HTTP 401): the JWT is expired, missing or revoked.
 *
 * <p>A distinct type, rather than matching on `OtsApiException`'s "Unauthorized" message, so callers
 * can clear the dead session and log out rather than polling on with a stale token.
 */
public final class UnauthorizedException extends OtsApiException {
    /**
     * It extends `OtsApiException`, so a broad catch of that type also swallows 401s; catch this
     * one first.
     */
    public UnauthorizedException(String message) {
        super(message);
    }
}
