package pribevo.ots.client.scene;

/**
 * An object's slice viewer state. The layer is an object-local Y, the same Y as the voxel and
 * block grid keys; it is not limited, so a layer outside the object simply shows nothing.
 */
public record SliceSettings(SliceMode mode, int layer) {

    /**
     * Records are immutable, so the caller must store the returned settings back on the object.
     */
    public SliceSettings withMode(SliceMode mode) {
        return new SliceSettings(mode, layer);
    }

    public SliceSettings withLayer(int layer) {
        return new SliceSettings(mode, layer);
    }
}
