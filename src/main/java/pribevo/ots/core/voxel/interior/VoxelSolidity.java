package pribevo.ots.core.voxel.interior;

import pribevo.ots.core.voxel.VoxelMesh;

/**
 * What counts as solid at a position: plain mesh occupancy, or occupancy plus sealed interiors.
 */
@FunctionalInterface
public interface VoxelSolidity {

    boolean isSolid(int x, int y, int z);

    /**
     * Solid or interior cells from the report when it was analysed, otherwise plain occupancy of the mesh.
     */
    static VoxelSolidity of(VoxelMesh mesh, VoxelInteriorReport report) {
        // Falls back to bare occupancy for unanalysed and skipped reports alike.
        return report.analysed() ? report::isSolidOrInterior : mesh::isVoxelAt;
    }

    /** Plain occupancy, for passes deliberately ignoring interiors. */
    static VoxelSolidity occupancyOf(VoxelMesh mesh) {
        return mesh::isVoxelAt;
    }
}
