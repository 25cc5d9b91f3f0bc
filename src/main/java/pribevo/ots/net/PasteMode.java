/*
 * Names the two paste modes and gives them a codec that writes the ordinal as a varint and reads
 * it back through a bounds-checked lookup.
 */
package pribevo.ots.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** How an apply lands; sent on the wire as its ordinal. */
public enum PasteMode {
    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what peers read.
     */
    REPLACE_ALL,
    KEEP_SOLID;

    /**
     * values() returns a new array on each call, so one cached copy serves every decode.
     */
    private static final PasteMode[] BY_ORDINAL = values();

    public static final StreamCodec<ByteBuf, PasteMode> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(PasteMode::byOrdinal, Enum::ordinal);

    /**
     * Rejects an out-of-range ordinal, such as 2, with a DecoderException instead of an array
     * index error.
     */
    private static PasteMode byOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= BY_ORDINAL.length) {
            throw new DecoderException("Unknown paste mode ordinal " + ordinal + ".");
        }
        return BY_ORDINAL[ordinal];
    }
}
