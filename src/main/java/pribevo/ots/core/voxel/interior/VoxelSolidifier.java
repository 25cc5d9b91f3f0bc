package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import pribevo.ots.core.common.ColorOklab;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Fills a sealed mesh's interior cells with voxels.
 */
public final class VoxelSolidifier {

    private VoxelSolidifier() {}

    /**
     * Add every interior cell as a voxel, coloured per the mode. Requires an analysed, sealed report for
     * the mesh; does nothing otherwise. Returns the voxels added.
     */
    public static long fill(VoxelMesh mesh, VoxelInteriorReport report, InteriorFill mode, int fixedColour) {
        // Unanalysed, skipped and unsealed reports add nothing and leave neighbour data untouched.
        if (!report.analysed() || !report.sealed()) {
            return 0;
        }
        long added = switch (mode) {
            case NEAREST_SURFACE -> fillFromNearestSurface(mesh, report);
            case AVERAGE -> fillUniform(mesh, report, averageColour(mesh));
            case FIXED -> fillUniform(mesh, report, fixedColour);
        };
        if (added > 0) {
            // The mesh grew, so its neighbour data is recalculated.
            mesh.recalculateNeighbour(mesh.neighbourhoodCalcs());
        }
        return added;
    }

    /** The mean OKLAB colour of all voxels, the average fill's uniform colour. */
    public static int averageColour(VoxelMesh mesh) {
        double l = 0;
        double a = 0;
        double b = 0;
        long n = 0;
        for (var entry : mesh.voxels().long2LongEntrySet()) {
            float[] lab = ColorOklab.fromSrgb(VoxelMesh.getVoxelPackedColour(entry.getLongValue()));
            l += lab[0];
            a += lab[1];
            b += lab[2];
            n++;
        }
        // An empty mesh yields 0 rather than dividing by zero.
        if (n == 0) {
            return 0;
        }
        // Averaging in OKLAB rather than sRGB keeps the mean perceptually balanced.
        return ColorOklab.toSrgb((float) (l / n), (float) (a / n), (float) (b / n));
    }

    private static long fillUniform(VoxelMesh mesh, VoxelInteriorReport report, int colour) {
        VoxelInteriorGrid grid = report.grid();
        long[] count = {0};
        report.forEachInteriorCell(cell -> {
            mesh.setVoxelWithoutNeighbours(grid.worldX(cell), grid.worldY(cell), grid.worldZ(cell), colour);
            count[0]++;
        });
        return count[0];
    }

    private static long fillFromNearestSurface(VoxelMesh mesh, VoxelInteriorReport report) {
        VoxelInteriorGrid grid = report.grid();
        // A cell is claimed as it is queued, so each interior cell is added to the mesh exactly
        // once.
        long[] claimed = grid.newBits();
        IntArrayList frontier = new IntArrayList();
        IntArrayList colours = new IntArrayList();

        // Cells touching the shell seed the frontier, each taking its adjacent shell colour.
        report.forEachInteriorCell(cell -> {
            int shellColour = adjacentVoxelColour(mesh, grid, cell);
            if (shellColour >= 0) {
                VoxelInteriorGrid.set(claimed, cell);
                frontier.add(cell);
                colours.add(shellColour);
            }
        });

        long added = 0;
        // Breadth-first over a growing list, so each cell takes the colour of the seed nearest by
        // cardinal steps. Ties go to whichever seed was queued first.
        for (int cursor = 0; cursor < frontier.size(); cursor++) {
            int cell = frontier.getInt(cursor);
            int colour = colours.getInt(cursor);
            int x = grid.worldX(cell);
            int y = grid.worldY(cell);
            int z = grid.worldZ(cell);
            mesh.setVoxelWithoutNeighbours(x, y, z, colour);
            added++;
            // Spread the colour to unclaimed interior cells across the cardinal faces.
            for (int r = 0; r < CARDINAL_COUNT; r++) {
                Neighbourhood.Relay relay = Neighbourhood.RELAYS[r];
                int nx = x + relay.dx();
                int ny = y + relay.dy();
                int nz = z + relay.dz();
                if (!grid.contains(nx, ny, nz)) {
                    continue;
                }
                int adjacent = grid.index(nx, ny, nz);
                // Spreads only through interior cells, never into solid or outside cells.
                if (report.isInterior(adjacent) && !VoxelInteriorGrid.get(claimed, adjacent)) {
                    VoxelInteriorGrid.set(claimed, adjacent);
                    frontier.add(adjacent);
                    colours.add(colour);
                }
            }
        }
        return added;
    }

    /** The colour of the first surface voxel one step from the cell, or -1 when buried deeper. */
    private static int adjacentVoxelColour(VoxelMesh mesh, VoxelInteriorGrid grid, int cell) {
        int x = grid.worldX(cell);
        int y = grid.worldY(cell);
        int z = grid.worldZ(cell);
        for (int r = 0; r < CARDINAL_COUNT; r++) {
            Neighbourhood.Relay relay = Neighbourhood.RELAYS[r];
            int nx = x + relay.dx();
            int ny = y + relay.dy();
            int nz = z + relay.dz();
            if (mesh.isVoxelAt(nx, ny, nz)) {
                return VoxelMesh.getVoxelPackedColour(mesh.getVoxelAt(nx, ny, nz));
            }
        }
        return -1;
    }

    // The cardinal relays are taken to be the leading entries of Neighbourhood.RELAYS.
    private static final int CARDINAL_COUNT = Neighbourhood.relayCountFor(Neighbourhood.Calculations.CARDINAL);
}
