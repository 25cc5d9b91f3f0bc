package pribevo.ots.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Splits the gzipped apply body into chunks and joins them back. */
public final class ApplyChunker {

    private ApplyChunker() {}

    /** Split {@code body} into ceil(n / MAX_CHUNK_BYTES) chunks (always at least 1). */
    public static List<byte[]> split(byte[] body) {
        // Every chunk except possibly the last is exactly MAX_CHUNK_BYTES, for example 70000 bytes
        // gives 30720, 30720 and 8560.
        List<byte[]> chunks = new ArrayList<>();
        int pos = 0;
        while (pos < body.length) {
            int len = Math.min(ApplyProtocol.MAX_CHUNK_BYTES, body.length - pos);
            chunks.add(Arrays.copyOfRange(body, pos, pos + len));
            pos += len;
        }
        // An empty body still yields one empty chunk, so the announced chunk count is never zero.
        if (chunks.isEmpty()) chunks.add(new byte[0]);
        return chunks;
    }

    /** Concatenates chunks in index order into one body. */
    public static byte[] join(byte[][] chunksByIndex) {
        // The int total overflows if chunks sum past Integer.MAX_VALUE; every array slot must be
        // non-null or this throws.
        int total = 0;
        for (byte[] c : chunksByIndex) total += c.length;
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] c : chunksByIndex) {
            System.arraycopy(c, 0, out, pos, c.length);
            pos += c.length;
        }
        return out;
    }
}
