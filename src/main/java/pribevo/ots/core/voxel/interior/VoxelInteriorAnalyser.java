package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.function.IntPredicate;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Finds the enclosed empty space of a voxel shell. Everything reachable from the volume's boundary through empty
 * cells, across faces, is outside; interior is whatever is neither outside nor wall.
 *
 * <p>The wall is the mesh itself under {@link HoleHandling#STRICT}. Under {@link HoleHandling#TOLERANT} it is the
 * morphological closing {@code erode(dilate(solid, r), r)}, which seals gaps up to the radius for the analysis only;
 * {@link HoleHandling#PATCH} also adds the cells the closing filled to the mesh, each coloured like the nearest
 * original voxel (squared distance, first found on a tie).
 */
public final class VoxelInteriorAnalyser {

    private VoxelInteriorAnalyser() {
    }

    /** Analyses the mesh, or returns {@link VoxelInteriorReport#notAnalysed()} when it is empty or too large. */
    public static VoxelInteriorReport analyse(VoxelMesh mesh, InteriorSettings settings) {
        // STRICT forces radius 0, so its wall is exactly the solid bits and the stored radius is
        // ignored.
        int radius = settings.holeHandling() == HoleHandling.STRICT ? 0 : settings.radius();
        // One cell beyond the dilation's reach keeps the boundary layer empty, so the outside flood
        // can start from all around the model.
        VoxelInteriorGrid grid = VoxelInteriorGrid.of(mesh, radius + 1);
        // A null grid means the mesh was empty or too large to analyse.
        if (grid == null) {
            return VoxelInteriorReport.notAnalysed();
        }
        long[] solid = grid.solidBits(mesh);
        // At radius 0 wall is the same array as solid; the PATCH check below compares the
        // references.
        long[] wall = radius == 0 ? solid : grid.erode(grid.dilate(solid, radius), radius);

        long[] outside = grid.newBits();
        IntArrayList queue = new IntArrayList();
        // Every empty boundary cell seeds the flood at once; a wall cell on the boundary is never
        // a seed.
        for (int cell = 0; cell < grid.cellCount(); cell++) {
            if (grid.isOnBoundary(cell) && !VoxelInteriorGrid.get(wall, cell)) {
                VoxelInteriorGrid.set(outside, cell);
                queue.add(cell);
            }
        }
        flood(grid, queue, outside, cell -> !VoxelInteriorGrid.get(wall, cell));

        long[] interior = grid.newBits();
        for (int word = 0; word < interior.length; word++) {
            interior[word] = ~(outside[word] | wall[word]);
        }
        // The padding bits past the last cell must stay clear, or count() would include them.
        if ((grid.cellCount() & 63) != 0) {
            // Example: for 100 cells, 100 & 63 = 36, so the mask keeps the low 36 bits of the last
            // word.
            interior[interior.length - 1] &= (1L << (grid.cellCount() & 63)) - 1;
        }

        long[] seen = grid.newBits();
        // A one-element array, so the lambda can increment the count.
        int[] cavities = {0};
        // Each interior cell not yet seen starts a face-connected flood, and each such flood
        // counts as one cavity.
        grid.forEachSet(interior, cell -> {
            if (!VoxelInteriorGrid.get(seen, cell)) {
                cavities[0]++;
                VoxelInteriorGrid.set(seen, cell);
                flood(grid, IntArrayList.of(cell), seen, next -> VoxelInteriorGrid.get(interior, next));
            }
        });

        // With radius 0 the wall adds no cells, so there is nothing to patch.
        if (settings.holeHandling() == HoleHandling.PATCH && wall != solid) {
            patch(mesh, grid, solid, wall, radius);
        }
        return VoxelInteriorReport.of(grid, wall, interior, cavities[0], VoxelInteriorGrid.count(interior));
    }

    /** Breadth-first spread across faces from the queued cells (already marked) into passable unmarked cells. */
    private static void flood(VoxelInteriorGrid grid, IntArrayList queue, long[] reached, IntPredicate passable) {
        // The queue grows while it is read and nothing is removed, so the cursor stops only once a
        // pass appends no cells.
        for (int cursor = 0; cursor < queue.size(); cursor++) {
            int cell = queue.getInt(cursor);
            for (int r = 0; r < 6; r++) {
                Neighbourhood.Relay relay = Neighbourhood.RELAYS[r];
                int nx = grid.worldX(cell) + relay.dx();
                int ny = grid.worldY(cell) + relay.dy();
                int nz = grid.worldZ(cell) + relay.dz();
                // Neighbours off the grid are skipped, not treated as outside or wall.
                if (grid.contains(nx, ny, nz)) {
                    int next = grid.index(nx, ny, nz);
                    // A cell is marked when queued, so it is never queued twice.
                    if (!VoxelInteriorGrid.get(reached, next) && passable.test(next)) {
                        VoxelInteriorGrid.set(reached, next);
                        queue.add(next);
                    }
                }
            }
        }
    }

    /** Adds the closing's extra wall cells as voxels coloured from the nearest original voxel. */
    private static void patch(VoxelMesh mesh, VoxelInteriorGrid grid, long[] solid, long[] wall, int radius) {
        grid.forEachSet(wall, cell -> {
            // Cells that were already solid keep their voxel and colour.
            if (VoxelInteriorGrid.get(solid, cell)) {
                return;
            }
            int x = grid.worldX(cell);
            int y = grid.worldY(cell);
            int z = grid.worldZ(cell);
            // A closing cell lies within the dilation radius of an original voxel, so the cube of
            // that radius always holds one. The original bits are read, never the patched mesh.
            int best = Integer.MAX_VALUE;
            long colourKey = 0;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int distance = dx * dx + dy * dy + dz * dz;
                        // Strict less-than keeps the first cell, in dz, dy, dx loop order, among
                        // those at the smallest distance.
                        if (distance < best && grid.contains(x + dx, y + dy, z + dz)
                                && VoxelInteriorGrid.get(solid, grid.index(x + dx, y + dy, z + dz))) {
                            best = distance;
                            colourKey = VoxelKey.pack(x + dx, y + dy, z + dz);
                        }
                    }
                }
            }
            mesh.setVoxelWithoutNeighbours(x, y, z, VoxelMesh.getVoxelPackedColour(mesh.voxels().get(colourKey)));
        });
        // Neighbour data is rebuilt once after every patched cell is set, not once per voxel.
        mesh.recalculateNeighbour(mesh.neighbourhoodCalcs());
    }
}
