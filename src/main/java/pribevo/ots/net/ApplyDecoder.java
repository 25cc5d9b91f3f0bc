/*
 * Reverses ApplyEncoder: it gunzips the body, reads a varint palette, then reads a varint count of
 * entries, each a key and a varint palette index. The first key is a full long, and each later key
 * is a varint delta added to the previous key. Arrays start at most INITIAL_CAPACITY long and
 * double only as entries are read, so a large count in the header does not allocate the full size
 * up front. Any IO or format error surfaces as UncheckedIOException.
 */
package pribevo.ots.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/** Inverse of {@link ApplyEncoder}: gunzip + read palette varints + read delta-coded keys + ids. */
public final class ApplyDecoder {

    /** Initial array capacity; arrays grow as entries are actually read from the stream. */
    private static final int INITIAL_CAPACITY = 1024;

    private ApplyDecoder() {}

    /**
     * Rejects negative counts, which the varint form can carry; zero is allowed and yields empty
     * arrays.
     */
    private static int readCount(DataInputStream in) throws IOException {
        int count = VarInt.readVarInt(in);
        if (count < 0) throw new IOException("Negative count " + count + ".");
        return count;
    }

    /**
     * Doubling in long math avoids int overflow, and the cap stops at the declared count; e.g.
     * current 1024, max 3000 gives 2048, then 3000.
     */
    private static int grownCapacity(int current, int max) {
        return (int) Math.min(max, Math.max(1L, (long) current * 2L));
    }

    public record Decoded(int[] palette, long[] keys, int[] paletteIndices) {}

    public static Decoded decode(byte[] gzipped) {
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(gzipped)))) {
            int paletteSize = readCount(in);
            int[] palette = new int[Math.min(paletteSize, INITIAL_CAPACITY)];
            for (int i = 0; i < paletteSize; i++) {
                if (i == palette.length) palette = Arrays.copyOf(palette, grownCapacity(palette.length, paletteSize));
                palette[i] = VarInt.readVarInt(in);
            }

            int n = readCount(in);
            long[] keys = new long[Math.min(n, INITIAL_CAPACITY)];
            int[] ids = new int[keys.length];
            long prev = 0L;
            for (int i = 0; i < n; i++) {
                if (i == keys.length) {
                    int capacity = grownCapacity(keys.length, n);
                    keys = Arrays.copyOf(keys, capacity);
                    ids = Arrays.copyOf(ids, capacity);
                }
                // The first key has no predecessor, so it is read as a fixed eight-byte long.
                if (i == 0) keys[0] = in.readLong();
                else        keys[i] = prev + VarInt.readVarLong(in);
                ids[i] = VarInt.readVarInt(in);
                prev = keys[i];
            }
            // Each array ends exactly at its count, since it starts at min(count, 1024) and every
            // growth is capped at the count, so no trimming is needed.
            return new Decoded(palette, keys, ids);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
