package pribevo.ots.core.voxel.modifiers;

/**
 * A modifier applied to the voxel colours of a mesh.
 */
public sealed interface VoxelModifier permits HsvModifier, ContrastModifier, DitheringModifier, NoiseModifier, QuantisationModifier,
        SharpeningModifier, BlurModifier, RemapModifier, EdgeHighlightModifier, AmbientOcclusionModifier, ClusteringModifier,
        KuwaharaModifier, MedianCutModifier, PaletteModifier {
}
