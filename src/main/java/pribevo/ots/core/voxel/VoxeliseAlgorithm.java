package pribevo.ots.core.voxel;

/** How {@link Voxeliser} turns triangles into voxels. */
public enum VoxeliseAlgorithm {
    /** Triplane rasterisation: one depth sample per covered cell in each axis projection. */
    RASTERISE,
    /** Triplane raycasting: integer planes along each axis slice the triangle into drawn segments. */
    RAYCAST
}
