package pribevo.ots.net;

/**
 * Constants of the apply protocol over the OTS channel: client → server apply begin, apply
 * chunks, undo; server → client ack, chunk ack, progress, done.
 */
public final class ApplyProtocol {

    /** Max bytes of one apply chunk's slice of the gzipped body. */
    public static final int MAX_CHUNK_BYTES = 30 * 1024;

    /** Chunks the client may have in flight, ahead of the last acked. */
    public static final int CHUNK_WINDOW = 4;

    /** Session timeout, in milliseconds. */
    public static final long SESSION_TIMEOUT_MS = 30_000L;

    /** Progress-report interval, in server ticks, while a session is placing. */
    public static final int PROGRESS_INTERVAL_TICKS = 20;

    /**
     * Holds constants only and is never instantiated.
     */
    private ApplyProtocol() {}
}
