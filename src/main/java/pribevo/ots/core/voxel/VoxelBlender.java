package pribevo.ots.core.voxel;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.VoxelKey;

/**
 * Accumulates the texels mapping into each cell and resolves them by a
 * {@link VoxelBlendMode}, so a cell's colour is a function of the texels it covers rather
 * than of triangle order.
 *
 * <p>
 * Accumulation runs in <b>linear</b> light: averaging sRGB would darken every mean by the
 * colour curve's gamma.
 *
 * <p>
 * Use {@link #beginTriangle()} before each triangle's {@link #write}s, optionally
 * {@link #mergeInto} another blender, then {@link #flush} into the mesh.
 */
public final class VoxelBlender {
    private static final int INITIAL_CAPACITY = 1024;

    private final VoxelMesh mesh;
    private final VoxelBlendMode mode;

    /** {@code null} in {@link VoxelBlendMode#REPLACE}, which accumulates nothing. */
    private final Long2IntOpenHashMap keyToIndex;
    private long[] keys;
    private float[] red;
    private float[] green;
    private float[] blue;
    private int[] count;

    /** {@link #triangle} at each resident cell's last contribution — the arrival cursor. */
    private int[] stamp;

    private int size;

    /** Number of the triangle in progress, advanced by {@link #beginTriangle()}. */
    private int triangle;

    /** Constructs a blender with a default starting capacity. */
    public VoxelBlender(VoxelMesh mesh, VoxelBlendMode mode) {
        this(mesh, mode, INITIAL_CAPACITY);
    }

    /**
     * Constructs a blender whose accumulation capacity is sized for {@code expectedCells}
     * resident cells.
     */
    public VoxelBlender(VoxelMesh mesh, VoxelBlendMode mode, int expectedCells) {
        this.mesh = mesh;
        this.mode = mode;
        // REPLACE leaves every buffer null. The methods that reach those buffers check keyToIndex
        // first.
        if (mode == VoxelBlendMode.REPLACE) {
            // Replace writes straight through to the mesh.
            this.keyToIndex = null;
            return;
        }
        int capacity = Math.max(INITIAL_CAPACITY, expectedCells);
        this.keyToIndex = new Long2IntOpenHashMap(capacity);
        // -1 marks an absent key, so an index of zero is still a valid resident.
        this.keyToIndex.defaultReturnValue(-1);
        this.keys = new long[capacity];
        this.red = new float[capacity];
        this.green = new float[capacity];
        this.blue = new float[capacity];
        this.count = new int[capacity];
        this.stamp = new int[capacity];
    }

    /** Cells currently resident in the accumulation map. */
    public int bufferedCells() {
        return size;
    }

    /** Opens the next triangle, so each cell accepts one more contribution. */
    public void beginTriangle() {
        triangle++;
    }

    /**
     * Records one texel against {@code (x, y, z)}, resolving against any earlier arrival.
     *
     * <p>A cell already written during the current triangle ignores further writes from
     * it. In {@link VoxelBlendMode#REPLACE} the colour goes straight to the mesh.
     */
    public void write(int x, int y, int z, int colour) {
        if (keyToIndex == null) {
            mesh.setVoxelWithoutNeighbours(x, y, z, colour);
            return;
        }
        float r = ColorLinear.red(colour);
        float g = ColorLinear.green(colour);
        float b = ColorLinear.blue(colour);
        long key = VoxelKey.pack(x, y, z);
        // The first arrival seeds a cell directly, so LIGHTEN, DARKEN and the selection modes
        // never compare against uninitialised zeros.
        int index = keyToIndex.get(key);
        if (index < 0) {
            index = allocate(key);
            red[index] = r;
            green[index] = g;
            blue[index] = b;
            count[index] = 1;
            stamp[index] = triangle;
            return;
        }
        // A triangle rasterised at fine resolution can hit a cell several times. Only its first
        // texel counts, so larger triangles do not outweigh smaller ones.
        if (stamp[index] == triangle) {
            return;
        }
        // Every count increment is also a new triangle, so with AVERAGE each triangle has equal
        // weight.
        stamp[index] = triangle;
        if (mode.isMean()) {
            // A sum composes across buffers where a pairwise mean does not.
            red[index] += r;
            green[index] += g;
            blue[index] += b;
            count[index]++;
        } else {
            mode.fold(red, green, blue, index, r, g, b);
        }
    }

    /**
     * Folds this blender's residents into {@code target}'s accumulation. A cell absent
     * there is adopted as-is; a present one folds.
     *
     * <p>Residents are passed as sums with their contribution counts, so an averaging
     * target still divides by the total count at flush.
     */
    public void mergeInto(VoxelBlender target) {
        if (keyToIndex == null) {
            return;
        }
        for (int index = 0; index < size; index++) {
            // Colour arrives as a raw sum with its count, so an AVERAGE target adds both and
            // divides once at flush. Other modes fold the stored colour.
            target.absorb(keys[index], red[index], green[index], blue[index], count[index]);
        }
    }

    /**
     * Writes each buffered cell's resolved colour into the mesh, overwriting whatever it held.
     */
    public void flush() {
        if (keyToIndex == null) {
            return;
        }
        boolean mean = mode.isMean();
        for (int index = 0; index < size; index++) {
            long key = keys[index];
            // Only AVERAGE stores sums; the other modes already hold a final colour.
            float scale = mean ? 1f / count[index] : 1f;
            mesh.setVoxelWithoutNeighbours(VoxelKey.unpackX(key), VoxelKey.unpackY(key), VoxelKey.unpackZ(key),
                    ColorLinear.pack(red[index] * scale, green[index] * scale, blue[index] * scale));
        }
    }

    /** Adopts one cell's accumulation, folding against any existing resident colour. */
    private void absorb(long key, float r, float g, float b, int contributions) {
        int index = keyToIndex.get(key);
        if (index < 0) {
            index = allocate(key);
            red[index] = r;
            green[index] = g;
            blue[index] = b;
            count[index] = contributions;
            // Stamped as the current triangle, so further writes from it are ignored.
            stamp[index] = triangle;
            return;
        }
        if (mode.isMean()) {
            red[index] += r;
            green[index] += g;
            blue[index] += b;
            count[index] += contributions;
        } else {
            // Folding takes the source's resolved colour but ignores its count, which only AVERAGE
            // uses.
            mode.fold(red, green, blue, index, r, g, b);
        }
    }

    private int allocate(long key) {
        // Every parallel array grows together, so one index stays valid across all of them.
        // Doubling keeps the cost of adding a cell constant on average.
        if (size == keys.length) {
            int newCapacity = keys.length * 2;
            keys = Arrays.copyOf(keys, newCapacity);
            red = Arrays.copyOf(red, newCapacity);
            green = Arrays.copyOf(green, newCapacity);
            blue = Arrays.copyOf(blue, newCapacity);
            count = Arrays.copyOf(count, newCapacity);
            stamp = Arrays.copyOf(stamp, newCapacity);
        }
        int index = size++;
        keys[index] = key;
        keyToIndex.put(key, index);
        return index;
    }
}
