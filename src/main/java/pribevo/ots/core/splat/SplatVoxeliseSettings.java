package pribevo.ots.core.splat;

import pribevo.ots.core.voxel.VoxelBlendMode;

/**
 * Splat voxelisation settings.
 *
 * @param sigma            reach of each gaussian, in standard deviations (0.6..3.5)
 * @param densityThreshold accumulated weight a cell needs to become a voxel (0.02..3)
 * @param outlierTrim      fraction of splats ignored at each end of every axis (0..0.05)
 * @param hollow           drop voxels whose six face neighbours are all filled
 * @param blendMode        how the gaussians reaching one cell combine
 */
public record SplatVoxeliseSettings(float sigma, float densityThreshold, float outlierTrim, boolean hollow,
        VoxelBlendMode blendMode) {

    public static SplatVoxeliseSettings defaults() {
        // Each default lies inside its documented range: 2 standard deviations, threshold 0.5, 1%
        // trimmed per end, hollow on, averaged colour.
        return new SplatVoxeliseSettings(2.0f, 0.5f, 0.01f, true, VoxelBlendMode.AVERAGE);
    }
}
