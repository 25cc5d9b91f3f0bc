package pribevo.ots.core.common;

/**
 * Packing of an integer voxel coordinate into a {@code long} hash key: each axis is offset by {@link #OFFSET} and
 * stored in its own field ({@code x} from bit 32, {@code y} in bits 16-31, {@code z} in bits 0-15).
 */
public final class VoxelKey {

    private static final long OFFSET = 32767L;

    private VoxelKey() {
    }

    public static long pack(int x, int y, int z) {
        // Each axis must lie in -32767..32768 to fit its 16-bit field; y or z outside that carries
        // into the next field.
        return ((x + OFFSET) << 32) + ((y + OFFSET) << 16) + (z + OFFSET);
    }

    public static int unpackX(long key) {
        // x takes the high bits so it can go beyond 16 bits.
        return (int) ((key >> 32) - OFFSET);
    }

    public static int unpackY(long key) {
        // Masking to 16 bits isolates y from x above it, e.g. pack(0,0,0) unpacks to 0 on every
        // axis.
        return (int) (((key >> 16) & 0xFFFF) - OFFSET);
    }

    public static int unpackZ(long key) {
        return (int) ((key & 0xFFFF) - OFFSET);
    }
}
