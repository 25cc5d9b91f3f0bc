package pribevo.ots.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LEB128 var-ints for the apply body: 7 bits per byte, low group first, the high bit set while more
 * bytes follow. Values are written as unsigned two's complement, so a negative int takes 5 bytes and
 * a negative long 10.
 */
final class VarInt {

    private VarInt() {}

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Masking to an unsigned long stops sign extension, so -1 is written as 5 bytes rather
        // than 10.
        writeVarLong(out, value & 0xFFFFFFFFL);
    }

    static void writeVarLong(DataOutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0L) {
            out.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    static int readVarInt(DataInputStream in) throws IOException {
        return (int) read(in, 5);
    }

    static long readVarLong(DataInputStream in) throws IOException {
        return read(in, 10);
    }

    /** readByte throws EOFException at the end of the stream; a value longer than maxBytes is corrupt. */
    private static long read(DataInputStream in, int maxBytes) throws IOException {
        long value = 0L;
        for (int i = 0; i < maxBytes; i++) {
            byte b = in.readByte();
            // The cast to long comes before the shift because 7 * i reaches 63, and an int shift
            // would lose the high groups.
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("Var-int longer than " + maxBytes + " bytes.");
    }
}
