package pribevo.ots.client.render;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import pribevo.ots.core.common.VoxelKey;

import net.minecraft.world.phys.AABB;

/**
 * Object-local box around the cells of a packed grid: the whole grid for the selection outline,
 * or the cells of a slice for a ghost build.
 */
public final class GridBounds {
    private GridBounds() {
    }

    /** The box around every cell, whatever slice is shown. */
    static AABB compute(final Long2LongOpenHashMap grid) {
        return compute(grid, SliceRange.UNBOUNDED);
    }

    /**
     * Each cell is a unit cube, so the box runs from the smallest key to the largest key plus one.
     * With no cell in the range, it is a zero-size box at the origin.
     */
    public static AABB compute(final Long2LongOpenHashMap grid, final SliceRange sliceRange) {
        // The extreme starts let the first cell in range set all six values.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        final LongIterator keys = grid.keySet().iterator();
        while (keys.hasNext()) {
            final long key = keys.nextLong();
            final int y = VoxelKey.unpackY(key);
            // y is checked first, so cells outside the slice skip unpacking x and z.
            if (!sliceRange.contains(y)) {
                continue;
            }
            final int x = VoxelKey.unpackX(key);
            final int z = VoxelKey.unpackZ(key);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // minX > maxX only when no cell passed, which includes an empty grid.
        if (minX > maxX) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        // For example, cells at x 2 to 5 give a box from 2.0 to 6.0.
        return new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
    }
}
