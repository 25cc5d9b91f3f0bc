package pribevo.ots.core.voxel.interior;

/**
 * The immutable result of interior analysis: the analysed grid, its solid and interior bitsets, and the
 * cavity and interior voxel counts.
 */
public final class VoxelInteriorReport {

    /** No analysis was done: the mesh was empty or its analysis volume exceeded the cell budget. */
    public static VoxelInteriorReport notAnalysed() {
        return new VoxelInteriorReport(null, null, null, 0, 0, false);
    }

    /**
     * Nothing in the settings needs the analysis, so it was not run. Behaves like {@link #notAnalysed()}, but
     * reports {@link #wasSkipped()}.
     */
    public static VoxelInteriorReport skipped() {
        return new VoxelInteriorReport(null, null, null, 0, 0, true);
    }

    /**
     * Stores the arrays as given, without copying; callers must not mutate them afterwards.
     */
    public static VoxelInteriorReport of(VoxelInteriorGrid grid, long[] solid, long[] interior,
            int cavityCount, long interiorVoxelCount) {
        return new VoxelInteriorReport(grid, solid, interior, cavityCount, interiorVoxelCount, false);
    }

    public boolean analysed() {
        return grid != null;
    }

    public boolean wasSkipped() {
        return skipped;
    }

    /** Whether any interior exists at all. */
    public boolean sealed() {
        return interiorVoxelCount > 0;
    }

    public int cavityCount() {
        return cavityCount;
    }

    public long interiorVoxelCount() {
        return interiorVoxelCount;
    }

    /**
     * Whether the position is occupied or sealed-off empty space. Positions outside the analysed volume
     * read open.
     */
    public boolean isSolidOrInterior(int x, int y, int z) {
        // A missing grid or out-of-volume position reads open, so unanalysed reports never claim
        // solidity.
        if (grid == null || !grid.contains(x, y, z)) {
            return false;
        }
        int index = grid.index(x, y, z);
        return VoxelInteriorGrid.get(solid, index) || VoxelInteriorGrid.get(interior, index);
    }

    /**
     * No bounds check beyond the grid test; the index must come from this report's grid.
     */
    public boolean isInterior(int cellIndex) {
        return grid != null && VoxelInteriorGrid.get(interior, cellIndex);
    }

    /** Iterate the interior cell indices, decoded via {@link VoxelInteriorGrid#worldX} and the rest. */
    public void forEachInteriorCell(VoxelInteriorGrid.IndexConsumer consumer) {
        if (grid != null) {
            grid.forEachSet(interior, consumer);
        }
    }

    /** The analysed grid, or {@code null} when nothing was analysed. */
    public VoxelInteriorGrid grid() {
        return grid;
    }

    private final VoxelInteriorGrid grid;
    private final long[] solid;
    private final long[] interior;
    private final int cavityCount;
    private final long interiorVoxelCount;
    private final boolean skipped;

    private VoxelInteriorReport(VoxelInteriorGrid grid, long[] solid, long[] interior,
            int cavityCount, long interiorVoxelCount, boolean skipped) {
        this.grid = grid;
        this.solid = solid;
        this.interior = interior;
        this.cavityCount = cavityCount;
        this.interiorVoxelCount = interiorVoxelCount;
        this.skipped = skipped;
    }
}
