package pribevo.ots.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

/**
 * Apply-phase wire codec: a varint raw-id palette plus a sorted delta-coded key array, all
 * gzipped. Each block is a key + palette index (varint); the first key is a fixed long, later
 * keys are delta-varints against the previous key.
 */
public final class ApplyEncoder {

    private ApplyEncoder() {}

    /**
     * Encodes a capture into the stream format. {@code sortedKeys} ascending with no duplicates,
     * {@code paletteIndices} aligned to it.
     */
    public static byte[] encode(int[] palette, long[] sortedKeys, int[] paletteIndices) {
        // Keys and indices are paired by position, so differing lengths could not be decoded back
        // as aligned arrays.
        if (sortedKeys.length != paletteIndices.length)
            throw new IllegalArgumentException("sortedKeys and paletteIndices must be the same length.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The DataOutputStream closes first and flushes into gzip, which then writes its trailer,
        // so out is complete only after this block.
        try (GZIPOutputStream gz = new GZIPOutputStream(out);
             DataOutputStream data = new DataOutputStream(gz)) {
            VarInt.writeVarInt(data, palette.length);
            for (int rawId : palette) VarInt.writeVarInt(data, rawId);
            VarInt.writeVarInt(data, sortedKeys.length);
            long prev = 0L;
            for (int i = 0; i < sortedKeys.length; i++) {
                if (i == 0) {
                    // The first key is written as a fixed eight-byte long, since a small delta
                    // cannot be assumed for it.
                    data.writeLong(sortedKeys[0]);
                } else {
                    // A zero delta, meaning a duplicate key, passes this check and is encoded
                    // unchanged.
                    long delta = sortedKeys[i] - prev;
                    if (delta < 0L)
                        throw new IllegalArgumentException("sortedKeys must be sorted ascending with no duplicates.");
                    // Sorted, dense keys keep deltas small, for example keys 100, 101, 105 give
                    // deltas 1 and 4 at one byte each.
                    VarInt.writeVarLong(data, delta);
                }
                VarInt.writeVarInt(data, paletteIndices[i]);
                prev = sortedKeys[i];
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the try block, because the gzip trailer is written on close.
        return out.toByteArray();
    }
}
