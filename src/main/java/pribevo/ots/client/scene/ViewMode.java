package pribevo.ots.client.scene;

/**
 * Which stage of an object the ghost shows. Saved by name, so constants must not be renamed.
 */
public enum ViewMode {
    /**
     * One constant per pipeline output, from the source mesh through voxels to blocks.
     */
    MESH,
    VOXELS,
    BLOCKS
}
