package pribevo.ots.core.voxel.modifiers;

/**
 * A modifier together with whether it is enabled.
 */
public record VoxelModifierInstance(VoxelModifier modifier, boolean enabled) {
}
