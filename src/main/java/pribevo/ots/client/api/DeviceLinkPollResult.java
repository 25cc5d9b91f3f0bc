package pribevo.ots.client.api;

/** Result of one poll of an in-progress device link. `token` is non-null only once APPROVED. */
public record DeviceLinkPollResult(Status status, String token) {

    /**
     * The server's status string is upper-cased and passed to `valueOf`; an unknown status throws.
     */
    public enum Status {
        PENDING,
        APPROVED,
        /** The link window elapsed; a new link must be started. */
        EXPIRED
    }
}
