package pribevo.ots.core.voxel;

/**
 * Mesh voxelisation settings.
 *
 * @param algorithm           rasterisation algorithm
 * @param textureAreaSampling average the texture over each voxel's footprint for minified triangles
 * @param normalBias          shift along the face normal, in voxels after the transform (-1..1)
 * @param blendMode           how several triangles landing on one cell combine
 */
public record VoxeliseSettings(VoxeliseAlgorithm algorithm, boolean textureAreaSampling, float normalBias,
        VoxelBlendMode blendMode) {

    /**
     * Rasterisation with texture area sampling on, no normal bias, and overlapping triangles
     * averaged per cell.
     */
    public static VoxeliseSettings defaults() {
        return new VoxeliseSettings(VoxeliseAlgorithm.RASTERISE, true, 0.0f, VoxelBlendMode.AVERAGE);
    }
}
