package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.longs.LongIterator;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * The analysis volume for an interior pass: a dense axis-aligned grid covering the mesh's occupied bounds,
 * padded by a given number of cells on every side.
 *
 * <p>Cells are addressed by world coordinates and stored in flat bitsets. The volume is capped at
 * {@link #MAX_ANALYSIS_CELLS} - a mesh whose bounds would exceed it is skipped rather than allocated.
 */
public final class VoxelInteriorGrid {

    /** Skip analysis rather than allocate past 64M cells (8 MB per bitset). */
    public static final long MAX_ANALYSIS_CELLS = 64L * 1024 * 1024;

    /**
     * Size the grid for the mesh's occupied bounds expanded by {@code pad} cells, or {@code null} when the
     * mesh is empty or would exceed {@link #MAX_ANALYSIS_CELLS}.
     */
    public static VoxelInteriorGrid of(VoxelMesh mesh, int pad) {
        if (mesh.voxels().isEmpty()) {
            return null;
        }
        int lox = Integer.MAX_VALUE;
        int loy = Integer.MAX_VALUE;
        int loz = Integer.MAX_VALUE;
        int hix = Integer.MIN_VALUE;
        int hiy = Integer.MIN_VALUE;
        int hiz = Integer.MIN_VALUE;
        for (LongIterator keys = mesh.voxels().keySet().iterator(); keys.hasNext();) {
            long key = keys.nextLong();
            int x = VoxelKey.unpackX(key);
            int y = VoxelKey.unpackY(key);
            int z = VoxelKey.unpackZ(key);
            lox = Math.min(lox, x);
            loy = Math.min(loy, y);
            loz = Math.min(loz, z);
            hix = Math.max(hix, x);
            hiy = Math.max(hiy, y);
            hiz = Math.max(hiz, z);
        }
        // Widened to long before subtracting, so bounds near the int extremes cannot overflow.
        // Example: x from 2 to 5 with pad 1 gives 5 - 2 + 1 + 2 = 6 cells.
        long dx = (long) hix - lox + 1 + 2L * pad;
        long dy = (long) hiy - loy + 1 + 2L * pad;
        long dz = (long) hiz - loz + 1 + 2L * pad;
        // The cap bounds the product, so the narrowing casts below fit in int and cellCount cannot
        // overflow.
        if (dx * dy * dz > MAX_ANALYSIS_CELLS) {
            return null;
        }
        // The origin sits pad cells below the lowest occupied coordinate, so every occupied cell
        // has pad empty cells around it.
        return new VoxelInteriorGrid(lox - pad, loy - pad, loz - pad, (int) dx, (int) dy, (int) dz);
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int cellCount() {
        return sizeX * sizeY * sizeZ;
    }

    /** A zero-filled bitset covering every cell of this grid. */
    public long[] newBits() {
        // Rounds up to whole 64-bit words; 100 cells need (100 + 63) >>> 6 = 2 words.
        return new long[(cellCount() + 63) >>> 6];
    }

    /** Whether the world position falls inside the analysis volume. */
    public boolean contains(int x, int y, int z) {
        int lx = x - originX;
        int ly = y - originY;
        int lz = z - originZ;
        return lx >= 0 && lx < sizeX && ly >= 0 && ly < sizeY && lz >= 0 && lz < sizeZ;
    }

    /** The flat index of a world position inside the volume. */
    public int index(int x, int y, int z) {
        int lx = x - originX;
        int ly = y - originY;
        int lz = z - originZ;
        // X varies fastest, then y, then z. In a 4x3x2 grid, local (1, 2, 1) maps to 1 + 4 * (2 +
        // 3 * 1) = 21.
        return lx + sizeX * (ly + sizeY * lz);
    }

    /**
     * The worldX, worldY and worldZ methods invert index for indices in the range 0 to cellCount -
     * 1.
     */
    public int worldX(int index) {
        return originX + index % sizeX;
    }

    public int worldY(int index) {
        return originY + (index / sizeX) % sizeY;
    }

    public int worldZ(int index) {
        return originZ + index / (sizeX * sizeY);
    }

    /** Whether the index lies on the outermost ring of the volume. */
    public boolean isOnBoundary(int index) {
        // Decodes local coordinates the same way as worldX, worldY and worldZ, without the origin.
        int lx = index % sizeX;
        int ly = (index / sizeX) % sizeY;
        int lz = index / (sizeX * sizeY);
        return lx == 0 || ly == 0 || lz == 0 || lx == sizeX - 1 || ly == sizeY - 1 || lz == sizeZ - 1;
    }

    public static boolean get(long[] bits, int index) {
        return (bits[index >>> 6] & (1L << (index & 63))) != 0;
    }

    public static void set(long[] bits, int index) {
        bits[index >>> 6] |= 1L << (index & 63);
    }

    /** The number of set bits. */
    public static long count(long[] bits) {
        long count = 0;
        for (long word : bits) {
            count += Long.bitCount(word);
        }
        return count;
    }

    /** The mesh's occupied cells that fall inside the volume, as a bitset. */
    public long[] solidBits(VoxelMesh mesh) {
        long[] bits = newBits();
        for (LongIterator keys = mesh.voxels().keySet().iterator(); keys.hasNext();) {
            long key = keys.nextLong();
            int x = VoxelKey.unpackX(key);
            int y = VoxelKey.unpackY(key);
            int z = VoxelKey.unpackZ(key);
            if (contains(x, y, z)) {
                set(bits, index(x, y, z));
            }
        }
        return bits;
    }

    /** Grow a region one cell towards every neighbour, repeated {@code radius} times. */
    public long[] dilate(long[] bits, int radius) {
        long[] current = bits;
        for (int i = 0; i < radius; i++) {
            // Spreads from current into a copy, so cells set during this step do not spread again
            // until the next step.
            long[] next = current.clone();
            forEachSet(current, index -> spreadInto(next, index));
            current = next;
        }
        return current;
    }

    /**
     * Shrink a region one cell from every neighbour, repeated {@code radius} times - a cell survives a step
     * only when all its neighbours are set and inside the volume.
     */
    public long[] erode(long[] bits, int radius) {
        long[] current = bits;
        for (int i = 0; i < radius; i++) {
            long[] eroded = newBits();
            final long[] source = current;
            forEachSet(source, index -> {
                // Reads only the previous step's source, so erosion within one step does not
                // cascade.
                if (allNeighboursSet(source, index)) {
                    set(eroded, index);
                }
            });
            current = eroded;
        }
        return current;
    }

    @FunctionalInterface
    public interface IndexConsumer {
        void accept(int index);
    }

    public void forEachSet(long[] bits, IndexConsumer consumer) {
        int cells = cellCount();
        for (int word = 0; word < bits.length; word++) {
            long bitsOfWord = bits[word];
            while (bitsOfWord != 0) {
                // Clears the lowest set bit each pass, so only set bits are visited, in ascending
                // index order.
                int index = (word << 6) + Long.numberOfTrailingZeros(bitsOfWord);
                bitsOfWord &= bitsOfWord - 1;
                // Padding bits in the last word past cellCount are never reported.
                if (index < cells) {
                    consumer.accept(index);
                }
            }
        }
    }

    private final int originX;
    private final int originY;
    private final int originZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    private VoxelInteriorGrid(int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    private void spreadInto(long[] target, int index) {
        int x = worldX(index);
        int y = worldY(index);
        int z = worldZ(index);
        for (Neighbourhood.Relay relay : Neighbourhood.RELAYS) {
            int nx = x + relay.dx();
            int ny = y + relay.dy();
            int nz = z + relay.dz();
            if (contains(nx, ny, nz)) {
                set(target, index(nx, ny, nz));
            }
        }
    }

    private boolean allNeighboursSet(long[] bits, int index) {
        int x = worldX(index);
        int y = worldY(index);
        int z = worldZ(index);
        for (Neighbourhood.Relay relay : Neighbourhood.RELAYS) {
            int nx = x + relay.dx();
            int ny = y + relay.dy();
            int nz = z + relay.dz();
            if (!contains(nx, ny, nz) || !get(bits, index(nx, ny, nz))) {
                return false;
            }
        }
        return true;
    }
}
