package pribevo.ots.client.scene.persist;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Gson-backed records for the scene save file, kept apart from the runtime scene classes so
 * the on-disk shape is an explicit, versioned contract. The boxed fields may be absent from a
 * file; the codec defaults anything missing.
 */
public record SceneFileDto(int formatVersion, boolean pro, List<SceneObjectDto> objects) {
    /** Newest format this build writes and reads. */
    public static final int FORMAT_VERSION = 9;

    /** One placed object: identity, transform and every generation input. */
    public record SceneObjectDto(
            String modVersion,
            String name,
            String sourcePath,
            double[] position,
            double[] initialPosition,
            float[] rotation,
            float[] scale,
            float[] origin,
            boolean scaleLinked,
            int seed,
            String voxeliseAlgorithm,
            boolean textureAreaSampling,
            float normalBias,
            String blendMode,
            Float splatSigma,
            Float splatDensityThreshold,
            Float splatOutlierTrim,
            boolean splatHollow,
            String splatBlendMode,
            String holeHandling,
            Integer holeRadius,
            Boolean fillInterior,
            String interiorFill,
            Integer interiorFixedColour,
            Boolean modifiersApplyToAllVoxels,
            Boolean removeHiddenVoxels,
            List<MaskDto> masks,
            List<MaskDto> bakedMasks,
            List<VoxelModifierDto> voxelModifiers,
            String palettePreset,
            List<String> paletteBlockNames,
            Float blockTextureNoiseWeight,
            boolean minBlockCountEnabled,
            int minBlockCountValue,
            boolean maxUniqueBlocksEnabled,
            int maxUniqueBlocksValue,
            List<BlockModifierDto> blockModifiers,
            String viewMode,
            String sliceMode,
            int sliceLayer,
            String pasteMode,
            boolean translucentBlocks,
            boolean visible,
            boolean applied) {
    }

    /**
     * A mask's op name, polygon as flat x,y floats, and a 16-float matrix; the codec skips any
     * entry that breaks these shapes.
     */
    public record MaskDto(String op, boolean enabled, float[] polygon, float[] localToClip) {
    }

    /** A voxel modifier: its kind plus its own settings as nested JSON. */
    public record VoxelModifierDto(String kind, boolean enabled, JsonObject params) {
    }

    /**
     * A block modifier: its kind, enabled and expanded flags, and its own settings as nested JSON.
     */
    public record BlockModifierDto(String kind, boolean enabled, boolean expanded, JsonObject params) {
    }
}
